/*
 * Index-only lambda that always returns null, but throws for an out-of-range index.
 */
package com.belvetec.ang.ui.mobile

internal class IndexedItemNull<S>(
    private val items: List<S>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        items[index]
        return null
    }

}
