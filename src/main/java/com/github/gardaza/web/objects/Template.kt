/*
 * Pairs a template file name with the model a handler renders it with.
 */
package com.github.gardaza.web.objects

class Template(val name: String, val model: Map<String?, Any?>)
