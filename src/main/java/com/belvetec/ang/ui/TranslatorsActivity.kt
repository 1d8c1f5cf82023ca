/*
 * Shows a screen that lists every translated language name from the language_select array except
 * the first, one per row with a divider under it, below a title bar whose back arrow closes the
 * screen.
 */
package com.belvetec.ang.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.base.BaseComponentActivity
import com.belvetec.ang.ui.mobile.compose.AppTopBar
import com.belvetec.ang.ui.mobile.compose.ItemDivider

/** Credits the translations: one row for each language the app is translated into. */
class TranslatorsActivity : BaseComponentActivity() {
    @Composable
    override fun ScreenContent() {
        // The first entry of the language list is "follow the system", which no one translated.
        val languages = stringArrayResource(R.array.language_select).drop(1)
        // Back only finishes this activity; the screen keeps no state to save.
        Scaffold(topBar = { AppTopBar(title = stringResource(R.string.title_translators), onBackClick = { finish() }) }) { padding ->
            LazyColumn(Modifier.padding(padding)) {
                items(languages) { language ->
                    Text(
                        text = language,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // A divider follows every row, including the last one.
                    ItemDivider()
                }
            }
        }
    }
}
