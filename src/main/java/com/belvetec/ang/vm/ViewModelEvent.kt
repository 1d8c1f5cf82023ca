package com.belvetec.ang.vm

/**
 * Marker for one-shot events a view model sends to its screen through [BaseViewModel.viewModelEvent].
 */
interface ViewModelEvent
