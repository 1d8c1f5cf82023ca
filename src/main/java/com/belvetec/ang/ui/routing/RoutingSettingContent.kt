/*
 * Holds composable lambdas for the routing settings screen: three icons, each pairing a drawable
 * with a localized content description, and a header for the rule list. Because they are vals of
 * an object, each lambda is built once and can be handed to slots without creating a new lambda on
 * recomposition.
 */
package com.belvetec.ang.ui.routing

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

/** Icon and header contents shared by the routing settings screen. */
internal object RoutingSettingContent {
  internal val addRuleIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.ic_add_24dp),
      contentDescription = stringResource(id = R.string.acc_add_rule),
    )
  }

  internal val moreIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.ic_more_vert_24dp),
      contentDescription = stringResource(id = R.string.acc_more),
    )
  }

  /**
   * The LazyItemScope receiver lets this be passed straight in as the content of a lazy list item;
   * the title gets 16dp padding on every side.
   */
  internal val ruleListHeader: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = stringResource(id = R.string.routing_settings_rule_title),
      modifier = Modifier.padding(16.dp),
      style = MaterialTheme.typography.bodyLarge,
    )
  }

  internal val editIcon: @Composable () -> Unit = {
    Icon(
      painter = painterResource(id = R.drawable.ic_edit_24dp),
      contentDescription = stringResource(id = R.string.acc_edit),
    )
  }
}
