/*
 * Sample API under /example. It greets the name query parameter or world, renders a page, and
 * returns a result set on another thread.
 */
package com.github.gardaza.web.example

import com.github.gardaza.web.annotations.WebApi
import com.github.gardaza.web.annotations.WebGet
import com.github.gardaza.web.objects.DeferredResult
import com.github.gardaza.web.objects.Template
import spark.Request

@WebApi("/example")
class ExampleApi {
    @WebGet("hello")
    fun hello(req: Request): String = "Hello, ${req.queryParamOrDefault("name", "world")}!"

    @WebGet("page")
    fun page(): Template = Template("page.html", mapOf("title" to "Example", "items" to listOf("one", "two")))

    @WebGet("later")
    fun later(): DeferredResult<String> {
        // If no thread sets the result within 1000 ms, the reply is too late.
        val result = DeferredResult<String>(1000, "too late")
        Thread { result.setResult("set on another thread") }.start()
        return result
    }
}
