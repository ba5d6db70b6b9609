/*
 * Routes without a path prefix, used by RoutesTest and ServiceTest. Each HTTP verb has a handler
 * on verbs, and other handlers cover request and response parameters, multipart upload, accept
 * type, a before filter, a template and deferred results. A handler can take none, either or both
 * of Request and Response.
 */
package com.github.gardaza.web

import com.github.gardaza.web.annotations.WebApi
import com.github.gardaza.web.annotations.WebBefore
import com.github.gardaza.web.annotations.WebConnect
import com.github.gardaza.web.annotations.WebDelete
import com.github.gardaza.web.annotations.WebGet
import com.github.gardaza.web.annotations.WebHead
import com.github.gardaza.web.annotations.WebPatch
import com.github.gardaza.web.annotations.WebPost
import com.github.gardaza.web.annotations.WebPut
import com.github.gardaza.web.annotations.WebTrace
import com.github.gardaza.web.objects.DeferredResult
import com.github.gardaza.web.objects.Template
import spark.Request
import spark.Response
import java.util.concurrent.ConcurrentLinkedQueue

@WebApi
class VerbsApi {
    @WebGet("verbs")
    fun get() = "get"

    /**
     * The trailing slash makes no difference: this handler and get both answer on /verbs/.
     */
    @WebPost("verbs/")
    fun post(req: Request, res: Response): String {
        res.status(201)
        res.header("X-Query", req.queryParams("q"))
        return "post ${req.body()}"
    }

    @WebPost("upload")
    fun upload(req: Request): String {
        // raw() is the underlying servlet request, which parses the multipart parts.
        val part = req.raw().getPart("file")
        part.write("upload.txt")
        // Reads the part's content first, then deletes its stored data once the text is taken.
        return part.inputStream.use { it.readBytes().decodeToString() }.also { part.delete() }
    }

    @WebPut("verbs")
    fun put() = "put"

    @WebPatch("verbs")
    fun patch() = "patch"

    @WebDelete("verbs")
    fun delete() = "delete"

    @WebTrace("verbs")
    fun trace() = "trace"

    @WebHead("verbs")
    fun head(res: Response): String {
        res.header("X-Verb", "head")
        return ""
    }

    // Jetty hands a CONNECT request on with the path "/", which is where an empty path maps.
    @WebConnect
    fun connect() = "connect"

    @WebGet("json", acceptType = "application/json")
    fun json() = "{}"

    @WebBefore("guarded")
    fun before(res: Response) = res.header("X-Before", "ran")

    @WebGet("guarded")
    fun guarded() = "guarded"

    @WebGet("template")
    fun template() = Template("page.html", MODEL)

    @WebGet("deferred")
    fun deferred(): DeferredResult<String> {
        val result = DeferredResult<String>(5000, "default")
        // Set from another thread well within the 5000 ms timeout, so the reply is done.
        Thread { result.setResult("done") }.start()
        return result
    }

    @WebGet("expired")
    fun expired(): DeferredResult<String> {
        // Nothing sets the result, so after 100 ms the reply is default and timeout then
        // completion are logged.
        val result = DeferredResult<String>(100, "default")
        result.onTimeout { events.add("timeout") }
        result.onCompletion { events.add("completion") }
        return result
    }

    companion object {
        val MODEL = mapOf<String?, Any?>("title" to "Routes", "items" to listOf("a", "b"))
        /**
         * Shared across requests and read by RoutesTest after the reply, so it is a thread-safe
         * queue.
         */
        val events = ConcurrentLinkedQueue<String>()
    }
}
