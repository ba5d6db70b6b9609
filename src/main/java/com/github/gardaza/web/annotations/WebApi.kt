/*
 * Runtime-visible class marker whose path prefixes its handler methods' paths.
 */
package com.github.gardaza.web.annotations

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WebApi(val path: String = "")
