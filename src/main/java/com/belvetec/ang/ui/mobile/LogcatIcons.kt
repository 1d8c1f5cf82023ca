/*
 * Defines the toolbar icons of a log viewer screen as stateless composable lambda values: search,
 * copy, share, clear and refresh. Each one pairs a drawable resource with a localized content
 * description, so screen readers announce every action. Callers place them in icon slots and
 * handle the click behaviour themselves.
 */
package com.belvetec.ang.ui.mobile

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Uses the same drawable and description resources as the app picker's search icon, so a change to
 * either resource affects both screens.
 */
internal val logcatSearchIcon: @Composable () -> Unit = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_search_24dp),
                            contentDescription = stringResource(R.string.acc_search)
                        )
                    }
internal val logcatCopyIcon: @Composable () -> Unit = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_copy),
                            contentDescription = stringResource(R.string.acc_copy_log)
                        )
                    }
internal val logcatShareIcon: @Composable () -> Unit = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_share_24dp),
                            contentDescription = stringResource(R.string.acc_share_log)
                        )
                    }
/**
 * Clearing the log is shown with the delete drawable.
 */
internal val logcatClearIcon: @Composable () -> Unit = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_delete_24dp),
                            contentDescription = stringResource(R.string.acc_clear_log)
                        )
                    }
/**
 * Refresh is drawn with the restore drawable, and its meaning reaches assistive tools only through
 * the refresh description string.
 */
internal val logcatRefreshIcon: @Composable () -> Unit = {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_restore_24dp),
                            contentDescription = stringResource(R.string.acc_refresh)
                        )
                    }
