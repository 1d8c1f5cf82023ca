package com.belvetec.ang.ui.tv.compose

import kotlinx.coroutines.Job

/**
 * Mutable holder so the pending long-press Job can be replaced in place.
 */
private class LongPressTimer(var job: Job? = null)
