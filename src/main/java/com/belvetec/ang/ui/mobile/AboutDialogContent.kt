/*
 * Supplies the parts of an about dialog as stored composable lambdas. The title and the OK label
 * come from string resources. The body shows the bundled open-source licence page in an embedded
 * web view.
 */
package com.belvetec.ang.ui.mobile

import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.belvetec.ang.R

internal val ossLicenseTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.title_oss_license))
    }
internal val ossLicenseContent: @Composable () -> Unit = {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The AndroidView factory runs only when the view is first created, so the
                    // asset page loads once and not on each recomposition. The view fills the
                    // dialog's width and is never shorter than 300 dp.
                    loadUrl("file:///android_asset/open_source_licenses.html")
                }
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp)
        )
    }
internal val aboutOkButtonText: @Composable RowScope.() -> Unit = {
            Text(text = stringResource(R.string.action_ok))
        }
