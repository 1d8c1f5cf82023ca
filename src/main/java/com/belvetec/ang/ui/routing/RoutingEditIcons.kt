/*
 * Keeps two composable lambdas that each draw an Icon from a drawable and a localized string,
 * ready to pass into icon slots on the routing rule edit screen.
 */
package com.belvetec.ang.ui.routing

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/** Icon contents shared by the routing rule edit screen. */
internal object RoutingEditIcons {
  /**
   * The content description is the text accessibility services read for the delete action.
   */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.ic_delete_24dp),
      contentDescription = stringResource(id = R.string.acc_delete),
    )
  }

  /**
   * Labeled with the save description so accessibility services can announce it.
   */
  internal val saveIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.ic_fab_check),
      contentDescription = stringResource(id = R.string.acc_save),
    )
  }
}
