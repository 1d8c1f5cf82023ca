package com.belvetec.ang.ui.tv.main

import com.belvetec.ang.ui.mobile.main.component.ServerRowUiModel

internal class TvProfileListContentTypeFunction(
    private val items: List<ServerRowUiModel>,
) : (Int) -> Any? {
    // All rows share the default (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws IndexOutOfBoundsException here instead of returning null.
        items[index]
        return null
    }
}
