/*
 * Supplies a lazy list item key by passing each index and its row to key.
 */
package com.belvetec.ang.ui.mobile.main.component

internal class ListItemKeyLambda(
    private val key: (Int, ServerRowUiModel) -> Any,
    private val items: List<ServerRowUiModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
