/*
 * Tests DeferredResult without a server. Each result falls back to default and has callbacks that
 * log into events. Each test checks the value waitAndGet returns and the order in which the
 * callbacks ran.
 */
package com.github.gardaza.web.objects

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DeferredResultTest {
    /**
     * A new list for each test, since JUnit 5 makes one instance per test method by default.
     */
    private val events = ArrayList<Any>()

    private fun deferred(timeout: Long) = DeferredResult<String>(timeout, "default").apply {
        onTimeout { events.add("timeout") }
        onError { events.add(it) }
        onCompletion { events.add("completion") }
    }

    @Test
    fun `only the first result counts, then completion runs`() {
        val result = deferred(1000)
        assertTrue(result.setResult("first"))
        assertFalse(result.setResult("second"))
        assertEquals("first", result.waitAndGet())
        assertEquals(listOf("completion"), events)
    }

    @Test
    fun `a timeout gives the default and expires the result`() {
        val result = deferred(50)
        assertEquals("default", result.waitAndGet())
        assertEquals(listOf("timeout", "completion"), events)
        assertFalse(result.setResult("late"))
        assertTrue(result.isSetOrExpired())
    }

    @Test
    fun `an interrupted wait runs the error callback and gives the default`() {
        val result = deferred(10000)
        // With the interrupt flag already set, the wait is interrupted at once.
        Thread.currentThread().interrupt()
        assertEquals("default", result.waitAndGet())
        // Clears the flag so it does not reach later code on this thread.
        Thread.interrupted()
        assertTrue(events[0] is InterruptedException)
        assertEquals("completion", events[1])
        assertFalse(result.setErrorResult("late"))
    }
}
