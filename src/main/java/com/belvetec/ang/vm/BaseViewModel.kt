package com.belvetec.ang.vm

import android.app.Application
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Common base of the view models: one-shot events for the screen and toasts from any thread.
 */
abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {
    protected val _viewModelEvent = Channel<ViewModelEvent>(Channel.BUFFERED)
    val viewModelEvent: Flow<ViewModelEvent> = _viewModelEvent.receiveAsFlow()

    /** Shows a short toast; callers may be on a background dispatcher, so it is posted to main. */
    fun toast(@StringRes resId: Int) {
        toast(getApplication<Application>().getString(resId))
    }

    fun toast(text: CharSequence) {
        viewModelScope.launch(Dispatchers.Main) {
            Toast.makeText(getApplication(), text, Toast.LENGTH_SHORT).show()
        }
    }
}
