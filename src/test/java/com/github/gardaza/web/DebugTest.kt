/*
 * Checks that a Web in debug mode serves templates and static files written to disk at test time,
 * first under an absolute root and then under one relative to the working directory. Each pass
 * builds its own server on a free port and stops it before the next.
 */
package com.github.gardaza.web

import com.github.gardaza.web.Reply.Companion.send
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class DebugTest {
    @Test
    fun `debug mode reads templates and static files from the file system`(@TempDir dir: File) {
        // Once absolute, once relative to the working directory.
        for (root in listOf(dir.absolutePath, "target/debug-web")) {
            File(root, "templates").mkdirs()
            File(root, "static").mkdirs()
            File(root, "templates/page.html").writeText("debug {{ title }}")
            File(root, "static/debug.txt").writeText("from disk")
            val port = Reply.freePort()
            val web = Web(port, "$root/templates", "$root/static", debug = true)
            web.init()
            web.service.awaitInitialization()
            try {
                // The template prints the title from VerbsApi.MODEL, which is Routes.
                assertEquals("debug Routes", send(port, "GET", "/template/").body)
                assertEquals("from disk", send(port, "GET", "/debug.txt").body)
            } finally {
                web.stop()
                web.service.awaitStop()
            }
        }
    }
}
