/*
 * The phases of DpadReorderState: idle, pressed, moving before and after key release, and the
 * guard after a drop.
 */
package com.belvetec.ang.ui.tv.compose

internal enum class DpadReorderPhase {
    Idle,
    Pressed,
    MovingAwaitRelease,
    MovingReady,
    DropGuard,
}
