/*
 * Wraps a Reorderable list row so a long press starts a drag, with a haptic pulse at the start.
 * The isDragging and isMoving flags from the caller drive an animated shadow elevation. isMoving
 * also switches the row's shape, fill color and tonal elevation, and adds a border overlay.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable
private fun reorderableElevation(
    isDragging: Boolean,
    isMoving: Boolean,
) = animateDpAsState(
    targetValue = when {
        // isMoving is checked first, so when both flags are true the target is 16.dp, not 4.dp.
        isMoving -> 16.dp
        isDragging -> 4.dp
        else -> 0.dp
    },
    label = "ReorderableElevation",
)

@Composable
private fun Modifier.tvReorderableDragHandle(
    scope: ReorderableCollectionItemScope,
): Modifier {
    val haptics = LocalHapticFeedback.current

    // longPressDraggableHandle is an extension defined inside the scope, so it is only reachable
    // within with(scope); the labelled this keeps the modifier chain built so far.
    return with(scope) {
        this@tvReorderableDragHandle.longPressDraggableHandle(
            onDragStarted = {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            },
        )
    }
}

@Composable
fun TvReorderableItem(
    scope: ReorderableCollectionItemScope,
    isDragging: Boolean,
    isMoving: Boolean,
    content: @Composable () -> Unit,
) {
    val elevation by reorderableElevation(isDragging, isMoving)
    // The same shape goes to the Surface and to the border, so the outline follows the rounded
    // corners.
    val shape = if (isMoving) {
        RoundedCornerShape(12.dp)
    } else {
        RectangleShape
    }

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().tvReorderableDragHandle(scope),
            shape = shape,
            color = if (isMoving) {
                MaterialTheme.colorScheme.secondaryContainer
            } else {
                MaterialTheme.colorScheme.surface
            },
            tonalElevation = if (isMoving) 8.dp else 0.dp,
            shadowElevation = elevation,
        ) {
            content()
        }
        // Because it comes after the Surface in the Box, this overlay draws above the content.
        // matchParentSize fits it to the Box without enlarging the Box.
        if (isMoving) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(
                        width = 4.dp,
                        color = MaterialTheme.colorScheme.secondary,
                        shape = shape,
                    ),
            )
        }
    }
}
