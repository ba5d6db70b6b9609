/*
 * Runtime-visible method marker for HEAD requests on a path, any accept type by default.
 */
package com.github.gardaza.web.annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class WebHead(val path: String = "", val acceptType: String = "*/*")
