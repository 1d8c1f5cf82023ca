package com.belvetec.ang.ui.mobile.main.component

internal class ListItemKeyLambda(
    private val key: (Int, ServerRowUiModel) -> Any,
    private val items: List<ServerRowUiModel>,
) : (Int) -> Any {
    /**
     * p1 must lie within items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
