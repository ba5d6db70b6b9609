/*
 * Checks that a Web built around an existing Spark Service keeps that Service and serves routes on
 * its port. After stop, it refuses connections.
 */
package com.github.gardaza.web

import com.github.gardaza.web.Reply.Companion.send
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import spark.Service
import java.net.ConnectException

class ServiceTest {
    @Test
    fun `a given service serves the routes until stop`() {
        // Bound to loopback, where Reply connects. No port is set here, so the test reads web.port
        // afterwards.
        val service = Service.ignite().ipAddress("127.0.0.1")
        val web = Web(service)
        web.init()
        assertSame(service, web.service)
        service.awaitInitialization()
        assertEquals("get", send(web.port, "GET", "/verbs/").body)
        web.stop()
        service.awaitStop()
        assertThrows(ConnectException::class.java) { send(web.port, "GET", "/verbs/") }
    }
}
