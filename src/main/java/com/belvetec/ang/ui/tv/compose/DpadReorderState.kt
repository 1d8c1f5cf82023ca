/*
 * Tracks one reorder gesture at a time by item key: its phase, the active key, that item's index
 * and a quiet-until time that absorbs repeated key events. Key, timer and pointer events from the
 * item modifier go to the on* methods. These methods advance the phase and return a
 * DpadReorderActivation for the caller to act on. move shifts movingIndex only in the two moving
 * phases. syncItems must run after the list changes so that movingIndex follows the active key.
 */
package com.belvetec.ang.ui.tv.compose

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** D-pad 拖拽状态机：区分短按点击与按住移动，并吸收长按后沿未达 onPreviewKeyEvent 的抬起。 */
@Stable
internal class DpadReorderState {
    internal var phase by mutableStateOf(DpadReorderPhase.Idle)
        private set
    private var activeKey: Any? by mutableStateOf(null)
    /**
     * Event time up to which key-downs in MovingReady or DropGuard count as part of the previous
     * press. Each such event pushes it forward, so a held key keeps it extended. Long.MIN_VALUE
     * means there is no guard.
     */
    private var repeatQuietUntilMillis = Long.MIN_VALUE
    var movingIndex by mutableIntStateOf(-1)
        private set

    val movingKey: Any?
        get() {
            return activeKey.takeIf { isMoving() }
        }

    fun isMoving(key: Any): Boolean = isMoving() && activeKey == key

    fun isMoving(): Boolean =
        phase == DpadReorderPhase.MovingAwaitRelease || phase == DpadReorderPhase.MovingReady

    /**
     * Finds the active key again in the new order. For example, if the active key moves to
     * position 1 in [a, active, b], movingIndex becomes 1. If the item is gone, the gesture ends.
     */
    fun syncItems(keys: List<Any>) {
        val active = activeKey ?: return
        val index = keys.indexOf(active)
        if (index < 0) reset() else movingIndex = index
    }

    internal fun onActivationKeyDown(
        key: Any,
        index: Int,
        isLongPress: Boolean,
        eventTimeMillis: Long,
        repeatReleaseGuardMillis: Long,
    ): DpadReorderActivation {
        // A fresh, non-long-press key-down after the quiet window ends the guard, so the Idle
        // branch treats it as a new press.
        if (phase == DpadReorderPhase.DropGuard && !isLongPress && eventTimeMillis > repeatQuietUntilMillis) {
            reset()
        }
        return when (phase) {
            DpadReorderPhase.Idle -> {
                activeKey = key
                movingIndex = index
                // A key-down that already carries the long-press flag goes straight to moving, but
                // it still waits for its key-up before a drop can count.
                phase =
                    if (isLongPress) DpadReorderPhase.MovingAwaitRelease else DpadReorderPhase.Pressed
                if (isLongPress) DpadReorderActivation.StartedMoving else DpadReorderActivation.None
            }

            DpadReorderPhase.Pressed -> {
                if (activeKey == key && isLongPress) {
                    phase = DpadReorderPhase.MovingAwaitRelease
                    DpadReorderActivation.StartedMoving
                } else {
                    DpadReorderActivation.None
                }
            }

            DpadReorderPhase.MovingAwaitRelease -> DpadReorderActivation.None
            DpadReorderPhase.MovingReady -> {
                if (activeKey != key) {
                    DpadReorderActivation.None
                } else if (!isLongPress && eventTimeMillis > repeatQuietUntilMillis) {
                    reset()
                    // reset clears the key and index, then DropGuard swallows this press's repeats
                    // and key-up so they cannot start a new press.
                    phase = DpadReorderPhase.DropGuard
                    repeatQuietUntilMillis = eventTimeMillis + repeatReleaseGuardMillis
                    DpadReorderActivation.Dropped
                } else {
                    repeatQuietUntilMillis = eventTimeMillis + repeatReleaseGuardMillis
                    DpadReorderActivation.None
                }
            }

            DpadReorderPhase.DropGuard -> {
                repeatQuietUntilMillis = eventTimeMillis + repeatReleaseGuardMillis
                DpadReorderActivation.None
            }
        }
    }

    internal fun onActivationKeyUp(
        key: Any,
        eventTimeMillis: Long,
        repeatReleaseGuardMillis: Long,
        canceled: Boolean = false,
    ): DpadReorderActivation {
        // In DropGuard the active key is already null, so key-ups from any item are absorbed
        // there.
        if (phase != DpadReorderPhase.DropGuard && activeKey != key) return DpadReorderActivation.None
        if (canceled && phase == DpadReorderPhase.Pressed) {
            reset()
            return DpadReorderActivation.None
        }
        return when (phase) {
            DpadReorderPhase.Idle -> DpadReorderActivation.None
            DpadReorderPhase.Pressed -> {
                reset()
                DpadReorderActivation.Click
            }

            // The release after a long press arms dropping and starts the quiet window, so a quick
            // bounce does not drop the item at once.
            DpadReorderPhase.MovingAwaitRelease -> {
                phase = DpadReorderPhase.MovingReady
                repeatQuietUntilMillis = eventTimeMillis + repeatReleaseGuardMillis
                DpadReorderActivation.None
            }

            DpadReorderPhase.MovingReady, DpadReorderPhase.DropGuard -> {
                repeatQuietUntilMillis = eventTimeMillis + repeatReleaseGuardMillis
                DpadReorderActivation.None
            }
        }
    }

    /**
     * The timer path to moving. It does nothing once the press was released, cancelled or
     * promoted, or when it belongs to another item.
     */
    internal fun onLongPressTimeout(key: Any): DpadReorderActivation = when {
        phase == DpadReorderPhase.Pressed && activeKey == key -> {
            phase = DpadReorderPhase.MovingAwaitRelease
            DpadReorderActivation.StartedMoving
        }

        else -> DpadReorderActivation.None
    }

    /**
     * A click on the moving item drops it. A click during any other active gesture is swallowed.
     * Otherwise, including in DropGuard, it is a plain click.
     */
    internal fun onPointerClick(key: Any): DpadReorderActivation = when {
        isMoving() && activeKey == key -> {
            reset()
            DpadReorderActivation.Dropped
        }

        phase != DpadReorderPhase.Idle && phase != DpadReorderPhase.DropGuard ->
            DpadReorderActivation.None

        else -> DpadReorderActivation.Click
    }

    /**
     * Goes straight to MovingReady because a pointer has no key-up to wait for. It never takes
     * over another item that is already moving.
     */
    internal fun onPointerLongPress(key: Any, index: Int): DpadReorderActivation {
        if (isMoving() && activeKey != key) return DpadReorderActivation.None
        if (phase == DpadReorderPhase.DropGuard) reset()
        activeKey = key
        movingIndex = index
        phase = DpadReorderPhase.MovingReady
        return DpadReorderActivation.StartedMoving
    }

    internal fun onDropRequest(key: Any): DpadReorderActivation = when {
        isMoving() && activeKey == key -> {
            reset()
            DpadReorderActivation.Dropped
        }

        else -> DpadReorderActivation.None
    }

    internal fun cancelPendingPress(key: Any) {
        if (phase == DpadReorderPhase.Pressed && activeKey == key) reset()
    }

    internal fun cancelInteraction() {
        reset()
    }

    internal fun move(
        direction: DpadReorderDirection,
        itemCount: Int,
        targetIndex: (Int, DpadReorderDirection) -> Int,
        onMove: (Int, Int) -> Unit,
    ): Boolean {
        if (!isMoving()) return false
        val fromIndex = movingIndex
        val toIndex = targetIndex(fromIndex, direction)
        // The arrow key is still consumed (true) when the target is out of range or unchanged. For
        // example, with 5 items and movingIndex 4, a Down target of 5 moves nothing.
        if (toIndex !in 0 until itemCount || toIndex == fromIndex) return true
        movingIndex = toIndex
        onMove(fromIndex, toIndex)
        return true
    }

    private fun reset() {
        phase = DpadReorderPhase.Idle
        activeKey = null
        repeatQuietUntilMillis = Long.MIN_VALUE
        movingIndex = -1
    }
}
