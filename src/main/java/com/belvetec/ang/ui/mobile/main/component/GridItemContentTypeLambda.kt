package com.belvetec.ang.ui.mobile.main.component

internal class GridItemContentTypeLambda(
    private val items: List<ServerRowUiModel>,
) : (Int) -> Any? {
    // No content type is used; the item is only looked up.
    override fun invoke(index: Int): Any? {
        // Still throws for an index outside items.
        items[index]
        return null
    }
}
