package com.github.gardaza.web

import java.net.ServerSocket
import java.net.Socket

/**
 * A plain HTTP/1.0 exchange over a socket, so that every verb (CONNECT too) can be sent and no
 * redirect is followed.
 */
class Reply(raw: String) {
    val status = raw.substring(9, 12).toInt()
    val head = raw.substringBefore("\r\n\r\n")
    val body = raw.substringAfter("\r\n\r\n")

    companion object {
        fun freePort() = ServerSocket(0).use { it.localPort }

        fun send(port: Int, method: String, path: String, body: String = "", headers: String = ""): Reply =
            Socket("127.0.0.1", port).use {
                it.soTimeout = 10000
                val request = "$method $path HTTP/1.0\r\nHost: localhost\r\n${headers}Content-Length: ${body.length}\r\n\r\n$body"
                it.getOutputStream().write(request.toByteArray())
                Reply(it.getInputStream().readBytes().decodeToString())
            }
    }
}
