/*
 * Controller at /pages on RoutesTest's Web, whose handlers render, halt, block a path in a before
 * filter and throw.
 */
package com.github.gardaza.web

import com.github.gardaza.web.annotations.WebApi
import com.github.gardaza.web.annotations.WebBefore
import com.github.gardaza.web.annotations.WebGet

@WebApi("/pages")
class PagesController : Controller() {
    init {
        // Reads the lateinit RoutesTest.web, so it throws if built before RoutesTest.start assigns
        // it.
        web = RoutesTest.web
    }

    @WebGet("rendered")
    fun rendered() = web.render("page.html", VerbsApi.MODEL)

    @WebGet("halted")
    fun halted(): String {
        web.halt(401, "go away")
        return "not halted"
    }

    @WebBefore("locked")
    fun lock() = web.halt(403, "locked")

    @WebGet("locked")
    fun locked() = "open"

    @WebGet("broken")
    fun broken(): String = throw IllegalStateException("broken")
}
