/*
 * All tests share one Web on a free port. It is set up with trailing-slash redirects and custom
 * not-found and error bodies before init, and it is stopped after every test has run. Each test
 * sends raw HTTP to VerbsApi and PagesController routes and checks the status, headers or body.
 */
package com.github.gardaza.web

import com.github.gardaza.web.Reply.Companion.send
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class RoutesTest {
    companion object {
        /**
         * Shared with PagesController, which reads it in its constructor.
         */
        lateinit var web: Web
        private var port = 0

        @JvmStatic
        @BeforeAll
        fun start() {
            port = Reply.freePort()
            web = Web(port)
            web.enableAutoAddSlash()
            web.setNotFoundCallback { _, _ -> "no such page" }
            web.setInternalServerErrorCallback { _, _ -> "it broke" }
            web.init()
            web.service.awaitInitialization()
        }

        @JvmStatic
        @AfterAll
        fun stop() {
            web.stop()
            web.service.awaitStop()
        }
    }

    @Test
    fun `each verb answers on the joined path`() {
        for (verb in listOf("GET", "PUT", "PATCH", "DELETE", "TRACE")) {
            // Each verb's handler returns its own name in lower case, so PUT gives put.
            assertEquals(verb.lowercase(), send(port, verb, "/verbs/").body)
        }
        // A HEAD reply has no body, so the header set by the handler is checked instead.
        assertTrue(send(port, "HEAD", "/verbs/").head.contains("X-Verb: head"))
        assertEquals("connect", send(port, "CONNECT", "/").body)
    }

    @Test
    fun `accept type is honoured`() {
        assertEquals("{}", send(port, "GET", "/json/", headers = "Accept: application/json\r\n").body)
        // An Accept header the route does not take leaves the path unmatched, so the reply is 404.
        assertEquals(404, send(port, "GET", "/json/", headers = "Accept: text/html\r\n").status)
    }

    @Test
    fun `handler gets request and response`() {
        // The handler sets 201 and copies q=7 into X-Query, and the body hi comes back after post.
        val reply = send(port, "POST", "/verbs/?q=7", "hi")
        assertEquals(201, reply.status)
        assertTrue(reply.head.contains("X-Query: 7"))
        assertEquals("post hi", reply.body)
        val upload = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n\r\nuploaded\r\n--b--\r\n"
        val type = "Content-Type: multipart/form-data; boundary=b\r\n"
        assertEquals("uploaded", send(port, "POST", "/upload/", upload, type).body)
    }

    @Test
    fun `before method runs for its path only`() {
        assertTrue(send(port, "GET", "/guarded/").head.contains("X-Before: ran"))
        assertFalse(send(port, "GET", "/verbs/").head.contains("X-Before"))
    }

    @Test
    fun `template handler, render and controller give the rendered model`() {
        val page = "<h1>Routes</h1>\n<ul><li>a</li><li>b</li></ul>"
        assertEquals(page, send(port, "GET", "/template/").body.trim())
        assertEquals(page, web.render("page.html", VerbsApi.MODEL).trim())
        assertEquals(page, send(port, "GET", "/pages/rendered/").body.trim())
    }

    @Test
    fun `deferred result is waited for, or times out`() {
        assertEquals("done", send(port, "GET", "/deferred/").body)
        assertEquals("default", send(port, "GET", "/expired/").body)
        // Only /expired/ adds events: its 100 ms timeout passes with no result, so timeout is
        // logged before completion.
        assertEquals(listOf("timeout", "completion"), VerbsApi.events.toList())
    }

    @Test
    fun `static file is served`() {
        assertEquals("body { font-family: sans-serif; }\n", send(port, "GET", "/style.css").body)
    }

    @Test
    fun `auto add slash redirects and unmapped paths get the not found callback`() {
        // The Location is absolute and names the Host sent, which is localhost.
        assertTrue(send(port, "GET", "/verbs").head.contains("Location: http://localhost/verbs/\r\n"))
        // When a parameter repeats, the redirect keeps only its first value.
        assertTrue(send(port, "GET", "/verbs?x=1&x=2").head.contains("Location: http://localhost/verbs/?x=1\r\n"))
        assertTrue(send(port, "GET", "/verbs?x=a%26b+c%23").head.contains("Location: http://localhost/verbs/?x=a%26b+c%23\r\n"))
        val missing = send(port, "GET", "/nothing/")
        // An unmapped path gets status 404 with the body from the not-found callback set in start.
        assertEquals(404, missing.status)
        assertEquals("no such page", missing.body)
    }

    @Test
    fun `halt and failures in handlers reach Spark`() {
        val halted = send(port, "GET", "/pages/halted/")
        assertEquals(401, halted.status)
        assertEquals("go away", halted.body)
        // The halt in the before filter stops the request before locked can return open.
        val locked = send(port, "GET", "/pages/locked/")
        assertEquals(403, locked.status)
        assertEquals("locked", locked.body)
        // The thrown exception gives 500 with the body from the error callback.
        val broken = send(port, "GET", "/pages/broken/")
        assertEquals(500, broken.status)
        assertEquals("it broke", broken.body)
    }
}
