/*
 * Starts a Web on the first argument's port or the default port, with slash redirects and a
 * not-found message.
 */
package com.github.gardaza.web.example

import com.github.gardaza.web.Web
import spark.Route

fun main(args: Array<String>) {
    val web = Web(args.firstOrNull()?.toInt() ?: Web.DEFAULT_PORT)
    web.enableAutoAddSlash()
    web.setNotFoundCallback(Route { req, _ -> "Nothing at ${req.pathInfo()}" })
    web.init()
}
