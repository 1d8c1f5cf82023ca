/*
 * Holds the two toolbar icons of an app picker as composable lambda values, so callers can pass
 * them directly into icon slots. Both are drawn from drawable resources.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * The localized content description lets screen readers announce the search action.
 */
internal val appPickerSearchIcon: @Composable () -> Unit = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_search_24dp),
                            contentDescription = stringResource(R.string.acc_search)
                        )
                    }
/**
 * A null content description marks this icon as decorative, so any spoken label has to come from
 * the control that wraps it.
 */
internal val appPickerMoreIcon: @Composable () -> Unit = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_more_vert_24dp),
                            contentDescription = null
                        )
                    }
