package com.belvetec.ang.root

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The runner behind every root command (RootShell runs `su -c ...` through it). Driven here with
 * plain `sh`, so it holds whether or not the machine has `su`.
 */
@RunWith(RobolectricTestRunner::class)
class RootProcessRunnerTest {
    @Test
    fun returnsExitCodeAndOutputCappedAtTheLimit() {
        assertEquals(
            RootProcessRunner.Outcome(3, "out\nerr\n"),
            RootProcessRunner.run(listOf("sh", "-c", "echo out; echo err >&2; exit 3"), 5000)
        )
        // The child writes far past the limit and still finishes: the rest is read and dropped.
        val big = RootProcessRunner.run(listOf("sh", "-c", "head -c 200000 /dev/zero | tr '\\0' a"), 5000, outputLimit = 10)
        assertEquals(RootProcessRunner.Outcome(0, "aaaaaaaaaa"), big.copy(output = big.output.take(20)))
    }

    @Test
    fun timeoutStopsTheCommandWithCodeMinusOne() {
        val start = System.nanoTime()
        val outcome = RootProcessRunner.run(listOf("sh", "-c", "echo started; exec sleep 20"), 2000)
        assertEquals(RootProcessRunner.Outcome(-1, "started\n"), outcome)
        assertTrue(System.nanoTime() - start < 10_000_000_000L)
    }
}
