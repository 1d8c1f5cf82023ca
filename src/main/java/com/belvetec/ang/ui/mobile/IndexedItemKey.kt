/*
 * Turns a key function of index and item into an index-only function by looking up the item in the
 * list.
 */
package com.belvetec.ang.ui.mobile

internal class IndexedItemKey<S>(
    private val key: ((index: Int, item: S) -> Any),
    private val items: List<S>
): (Int) -> Any?  {

    override fun invoke(
        index: Int
    ): Any? {
        return key.invoke(
            index,
            items[index]
        )
    }
}
