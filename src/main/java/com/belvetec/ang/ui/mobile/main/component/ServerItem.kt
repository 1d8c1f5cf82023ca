package com.belvetec.ang.ui.mobile.main.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.extension.isComplexType
import com.belvetec.ang.ui.mobile.compose.colorConfigType
import com.belvetec.ang.ui.mobile.compose.colorFabActive
import com.belvetec.ang.ui.mobile.compose.colorPing
import com.belvetec.ang.ui.mobile.compose.colorPingRed

/**
 * A server row of the single-column list: a tap selects it; share, edit and delete sit at its end.
 */
@Composable
fun ServerItemRow(row: ServerRowUiModel, selected: Boolean, actions: ServerRowActions) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable { actions.onSelect(row.guid) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SelectionMarker(selected)
        ServerText(row, Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 8.dp))
        ServerMenuButton(row, actions, false, R.drawable.ic_share_24dp, R.string.title_configuration_share)
        IconButton(onClick = { actions.onMenuAction(ServerMenuAction.Edit, row) }) {
            Icon(painterResource(R.drawable.ic_edit_24dp), stringResource(R.string.acc_edit))
        }
        IconButton(onClick = { actions.onMenuAction(ServerMenuAction.Delete, row) }) {
            Icon(painterResource(R.drawable.ic_delete_24dp), stringResource(R.string.acc_delete))
        }
    }
}

/**
 * A server cell of the two-column grid; its "More" menu holds share, edit and delete.
 */
@Composable
fun ServerItemColumn(row: ServerRowUiModel, selected: Boolean, useCardContainer: Boolean, actions: ServerRowActions) {
    val content: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().clickable { actions.onSelect(row.guid) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SelectionMarker(selected)
            ServerText(row, Modifier.weight(1f).padding(start = 8.dp, top = 8.dp, bottom = 8.dp))
            ServerMenuButton(row, actions, true, R.drawable.ic_more_vert_24dp, R.string.acc_more)
        }
    }
    if (useCardContainer) {
        Card(modifier = Modifier.fillMaxWidth().padding(4.dp)) { content() }
    } else {
        content()
    }
}

@Composable
private fun SelectionMarker(selected: Boolean) {
    Box(
        modifier = Modifier
            .width(4.dp)
            .height(48.dp)
            .background(if (selected) colorFabActive else Color.Transparent)
    )
}

@Composable
private fun ServerText(row: ServerRowUiModel, modifier: Modifier) {
    Column(modifier = modifier) {
        Text(
            text = row.remarks,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = row.statistics,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row {
            Text(
                text = row.typeDescription,
                style = MaterialTheme.typography.bodySmall,
                color = colorConfigType,
                modifier = Modifier.weight(1f),
            )
            if (row.testDelayMillis != 0L) {
                Text(
                    text = if (row.testDelayMillis < 0L) stringResource(R.string.connection_test_fail)
                    else stringResource(R.string.server_test_delay_value, row.testDelayMillis),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (row.testDelayMillis < 0L) colorPingRed else colorPing,
                )
            }
        }
    }
}

/** An icon button opening the row's menu built by [serverMenuActions]. */
@Composable
private fun ServerMenuButton(row: ServerRowUiModel, actions: ServerRowActions, isMoreMenu: Boolean, icon: Int, description: Int) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { expanded = true }) {
            Icon(painterResource(icon), stringResource(description))
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            serverMenuActions(row.profile.configType.isComplexType(), isMoreMenu).forEach { action ->
                DropdownMenuItem(
                    text = { Text(stringResource(action.labelRes)) },
                    onClick = {
                        expanded = false
                        actions.onMenuAction(action, row)
                    },
                )
            }
        }
    }
}
