/*
 * Gives Compose screens a shared start: locale handling, edge-to-edge drawing, then the subclass's
 * ScreenContent inside AppTheme.
 */
package com.belvetec.ang.ui.mobile.base

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.ui.mobile.compose.AppTheme

abstract class BaseComponentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate and before setContent, so the locale step comes before any
        // composed UI.
        AppLocaleManager.onActivityCreated(this)
        enableEdgeToEdge()
        setContent {
            AppTheme {
                ScreenContent()
            }
        }
    }

    @Composable
    protected abstract fun ScreenContent()
}
