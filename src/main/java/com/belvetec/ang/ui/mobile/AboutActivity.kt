package com.belvetec.ang.ui.mobile

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.TranslatorsActivity
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.vm.AboutViewModel

class AboutActivity : BaseComponentActivity() {

    /**
     * Scoped to this activity and kept across configuration changes.
     */
    private val viewModel: AboutViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    @Composable
    override fun ScreenContent() {
        // Back finishes this activity; translators opens on top of it, so returning lands here.
        AboutScreen(
            viewModel = viewModel,
            onBackClick = { finish() },
            onTranslatorsClick = {
                startActivity(Intent(this, TranslatorsActivity::class.java))
            }
        )
    }
}
