/*
 * Abstract base with a path, empty by default, and a subclass-assigned Web that throws if read
 * before it is set.
 */
package com.github.gardaza.web

abstract class Controller(val path: String = "") {
    lateinit var web: Web
        protected set
}
