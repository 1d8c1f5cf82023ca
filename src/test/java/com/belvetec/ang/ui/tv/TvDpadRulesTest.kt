/*
 * Exercises the D-pad rules of the TV main screen as plain functions, with no UI involved: the
 * DpadReorderState press, long-press, move and drop machine, DpadShortPress timing, the single-
 * and two-column target functions, and the focus choice after a profile is removed. Every time is
 * a hand-picked millisecond value passed to the call, so each outcome depends only on the numbers
 * in the test.
 */
package com.belvetec.ang.ui.tv

import androidx.compose.ui.input.key.Key
import com.belvetec.ang.ui.tv.compose.DpadReorderActivation
import com.belvetec.ang.ui.tv.compose.DpadReorderDirection
import com.belvetec.ang.ui.tv.compose.DpadReorderState
import com.belvetec.ang.ui.tv.compose.DpadShortPress
import com.belvetec.ang.ui.tv.compose.singleColumnDpadReorderTarget
import com.belvetec.ang.ui.tv.compose.twoColumnDpadReorderTarget
import com.belvetec.ang.ui.tv.main.focusAfterProfileRemoval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The D-pad rules of the TV main screen: reorder state machine, short press, targets, removal focus. */
class TvDpadRulesTest {
    @Test
    fun shortPressClicksAndLongPressMovesThenDrops() {
        val state = DpadReorderState()
        // A key-down at 1000 returns None, and the key-up 100 ms later returns Click, because no
        // long-press timeout came between them.
        assertEquals(DpadReorderActivation.None, state.onActivationKeyDown("a", 0, false, 1000, 200))
        assertEquals(DpadReorderActivation.Click, state.onActivationKeyUp("a", 1100, 200))
        assertFalse(state.isMoving())

        state.onActivationKeyDown("a", 0, false, 2000, 200)
        // The move starts when onLongPressTimeout is called, not on a key event. The test calls it
        // directly, so no real time has to pass.
        assertEquals(DpadReorderActivation.StartedMoving, state.onLongPressTimeout("a"))
        assertTrue(state.isMoving("a"))
        // The release of the long press does not drop.
        assertEquals(DpadReorderActivation.None, state.onActivationKeyUp("a", 2600, 200))
        val moves = mutableListOf<Pair<Int, Int>>()
        // move takes the next index from the target function it is given and reports the step
        // through the callback. Here Down from index 0 in a list of 3 gives 0 to 1.
        assertTrue(state.move(DpadReorderDirection.Down, 3, ::singleColumnDpadReorderTarget) { f, t -> moves += f to t })
        assertEquals(listOf(0 to 1), moves)
        // Out of range: still handled, nothing moves.
        state.move(DpadReorderDirection.Down, 3, ::singleColumnDpadReorderTarget) { f, t -> moves += f to t }
        state.move(DpadReorderDirection.Down, 3, ::singleColumnDpadReorderTarget) { f, t -> moves += f to t }
        // Of the two calls above, the first moved 1 to 2. The second, from index 2 in a list of 3,
        // would target 3, so it added no pair.
        assertEquals(listOf(0 to 1, 1 to 2), moves)
        // While a move is active, the next key-down of the activation key returns Dropped and ends
        // the move. Index 2 is where the item now sits.
        assertEquals(DpadReorderActivation.Dropped, state.onActivationKeyDown("a", 2, false, 4000, 200))
        assertFalse(state.isMoving())
        // Trailing repeats inside the guard neither click nor start a new press.
        assertEquals(DpadReorderActivation.None, state.onActivationKeyDown("a", 2, false, 4100, 200))
        assertEquals(DpadReorderActivation.None, state.onActivationKeyUp("a", 4150, 200))
    }

    @Test
    fun syncFollowsTheMovedItemAndDropsWhenItLeaves() {
        val state = DpadReorderState()
        // A pointer long press on "b" at index 1 starts a move without any key timing.
        state.onPointerLongPress("b", 1)
        // syncItems finds the moving key in the new list again, so the index follows "b" from 1 to
        // 2.
        state.syncItems(listOf("a", "c", "b"))
        assertEquals(2, state.movingIndex)
        // When the moving key is absent from the new list, the move ends.
        state.syncItems(listOf("a", "c"))
        assertFalse(state.isMoving())
    }

    @Test
    fun shortPressIgnoresLongHolds() {
        // With these arguments, a 200 ms hold counts as a short press and a 600 ms hold does not.
        // A 100 ms hold whose up carries true is also refused.
        val press = DpadShortPress(500, 200)
        press.down(Key.DirectionCenter, 1000, false)
        assertTrue(press.up(Key.DirectionCenter, 1200, false))
        press.down(Key.DirectionCenter, 2000, false)
        assertFalse(press.up(Key.DirectionCenter, 2600, false))
        press.down(Key.DirectionCenter, 3000, false)
        assertFalse(press.up(Key.DirectionCenter, 3100, true))
    }

    @Test
    fun reorderTargets() {
        // In a single column, Up subtracts one (5 to 4), and a sideways direction returns the
        // index unchanged.
        assertEquals(4, singleColumnDpadReorderTarget(5, DpadReorderDirection.Up))
        assertEquals(5, singleColumnDpadReorderTarget(5, DpadReorderDirection.Left))
        // In two columns, Up and Down step by two (4 to 2, 4 to 6). Right from an even index gives
        // the next index. Left from even stays put, and Left from odd goes back to even (5 to 4).
        // With true the sides are mirrored: Left from 4 gives 5, and Right from 5 gives 4.
        assertEquals(2, twoColumnDpadReorderTarget(4, DpadReorderDirection.Up, false))
        assertEquals(6, twoColumnDpadReorderTarget(4, DpadReorderDirection.Down, false))
        assertEquals(5, twoColumnDpadReorderTarget(4, DpadReorderDirection.Right, false))
        assertEquals(4, twoColumnDpadReorderTarget(4, DpadReorderDirection.Left, false))
        assertEquals(4, twoColumnDpadReorderTarget(5, DpadReorderDirection.Left, false))
        assertEquals(5, twoColumnDpadReorderTarget(4, DpadReorderDirection.Left, true))
        assertEquals(4, twoColumnDpadReorderTarget(5, DpadReorderDirection.Right, true))
    }

    @Test
    fun focusAfterRemovalPrefersTheNextProfile() {
        // Removing a middle entry focuses the next one, removing the last entry focuses the
        // previous one, and removing the only entry gives null.
        assertEquals("c", focusAfterProfileRemoval(listOf("a", "b", "c"), "b"))
        assertEquals("b", focusAfterProfileRemoval(listOf("a", "b", "c"), "c"))
        assertEquals(null, focusAfterProfileRemoval(listOf("a"), "a"))
    }
}
