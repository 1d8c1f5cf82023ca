/*
 * Provides the confirm and cancel labels of an update prompt as RowScope composables, which fit
 * the content slot of Material buttons.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

internal val updateNowButtonText: @Composable RowScope.() -> Unit = {
                Text(text = stringResource(R.string.update_now))
            }
internal val updateCancelButtonText: @Composable RowScope.() -> Unit = {
                        Text(text = stringResource(R.string.action_cancel))
                    }
