/*
 * Renders one row of an editable, reorderable proxy chain list: a drag handle icon, the member's
 * label and a delete button. The row keeps no state of its own; it reads and writes MutableState
 * holders owned by its caller. Tapping the label stores this row's key in editingMemberKey.
 * Deleting either rewrites members and memberKeys directly or stores the key in memberToDeleteKey
 * for a later confirmation step.
 */
package com.belvetec.ang.ui.mobile.server

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.ui.mobile.compose.reorderableDragHandle
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * memberKey identifies this row within memberKeys, and member is the text shown, where a blank
 * value means no member has been chosen yet.
 */
private class ProxyChainMemberItem(
    private val scope: ReorderableCollectionItemScope,
    private val editingMemberKey: MutableState<String>,
    private val memberKey: String,
    private val member: String,
    private val members: MutableState<List<String>>,
    private val memberKeys: MutableState<List<String>>,
    private val memberToDeleteKey: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 8.dp,
                        top = 6.dp,
                        end = 4.dp,
                        bottom = 6.dp,
                    ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The modifier from the reorderable scope goes only on the icon box, not the whole
            // row, so the label and delete button keep their own click handling.
            val dragHandleModifier = scope.reorderableDragHandle()

            Box(
                modifier =
                    Modifier.then(dragHandleModifier)
                        .padding(4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_menu_24dp),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Remembering the lambda keeps the same instance across recompositions while the state
            // holder and key are unchanged, so clickable gets a stable onClick.
            val openEditDialog =
                remember(editingMemberKey, memberKey) {
                    { editingMemberKey.value = memberKey }
                }
            // weight(1f) gives the label all the width left between the handle and the delete
            // button.
            Surface(
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(onClick = openEditDialog),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            ) {
                // A blank member shows the unselected placeholder string, dimmed to 70% alpha and
                // in normal weight; a chosen member uses the full surface color and medium weight.
                // Long names stop at two lines with an ellipsis.
                Text(
                    text =
                        member.ifBlank {
                            stringResource(R.string.server_proxy_chain_member_unselected)
                        },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color =
                        if (member.isBlank()) {
                            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    fontWeight = if (member.isBlank()) FontWeight.Normal else FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // An unselected member is removed at once; a selected one asks for confirmation first.
            val deleteMember =
                remember(member, memberKey, members, memberKeys, memberToDeleteKey) {
                    {
                        if (member.isBlank()) {
                            val result =
                                withoutProxyChainMember(
                                    members.value,
                                    memberKeys.value,
                                    memberKey,
                                )
                            // Both lists are replaced from the one returned pair, so the member
                            // texts and their keys are updated in the same step.
                            members.value = result.first
                            memberKeys.value = result.second
                        } else {
                            // Nothing is removed here; the caller reads memberToDeleteKey to ask
                            // for confirmation and perform the removal.
                            memberToDeleteKey.value = memberKey
                        }
                    }
                }

            IconButton(
                onClick = deleteMember,
                modifier = Modifier.padding(start = 4.dp).size(36.dp),
            ) {
                // The icon comes from proxyChainRemoveMemberIcon inside a 36dp button.
                proxyChainRemoveMemberIcon()
            }
        }
    }
}
