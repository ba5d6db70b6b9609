/*
 * Builds a Spark web server whose routes come from classes found by a ClassGraph classpath scan,
 * and renders Jinjava templates for them. A Web is constructed and optionally configured with
 * error callbacks and trailing-slash redirects. Then init() takes or creates the Service, sets the
 * static files and port, and calls initRoutes, which reads that configuration. Each route or
 * before filter joins the class's WebApi path with the method's own path and sends requests to
 * register. register creates a fresh handler object per request and turns DeferredResult or
 * Template returns into a response body. The halt and stop helpers act on the same service and
 * need it to exist.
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
import com.hubspot.jinjava.Jinjava
import com.hubspot.jinjava.loader.FileLocator
import io.github.classgraph.ClassGraph
import io.github.classgraph.MethodInfoList
import io.github.classgraph.ScanResult
import spark.Filter
import spark.Request
import spark.Response
import spark.Route
import spark.Service
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.URLEncoder
import java.nio.charset.Charset
import javax.servlet.MultipartConfigElement

/**
 * Class representing custom web framework built using Spark framework and ClassGraph.
 *
 * The main responsibility this class provide is automatic registration of
 * classes and methods using annotations such as [WebApi] and [WebGet]
 *
 * @param templatesPath path to folder with jinja2 templates. Default is web/templates
 * @param staticFilesPath path to folder with static files like js, css. Default is web/static
 * @param debug if true enables debug mode. Default is false
 */
class Web constructor(
    templatesPath: String = "web/templates",
    staticFilesPath: String = "web/static",
    debug: Boolean = false
) {

    /**
     * Uses a Service the caller already created, so init skips Service.ignite. The assignment runs
     * after the primary constructor's property initializers, so nothing overwrites it.
     */
    constructor(
        service: Service,
        templatesPath: String = "web/templates",
        staticFilesPath: String = "web/static",
        debug: Boolean = false
    ) : this(templatesPath, staticFilesPath, debug) {
        this.service = service
    }

    /**
     * This body runs after the initializer that sets DEFAULT_PORT, so the given port replaces it
     * and init passes it to Spark.
     */
    constructor(
        port: Int,
        templatesPath: String = "web/templates",
        staticFilesPath: String = "web/static",
        debug: Boolean = false
    ) : this(templatesPath, staticFilesPath, debug) {
        this.port = port
    }

    /**
     * Must be called after enableAutoAddSlash and the callback setters, because initRoutes reads
     * those fields only here. Later calls to them have no effect on the running server.
     */
    fun init() {
        if (!this::service.isInitialized) this.service = Service.ignite()
        // Debug mode reads static files from a file-system path and templates through a
        // FileLocator. Otherwise static files come from the classpath and templates through
        // Jinjava's default locator.
        if (isDebug) {
            jinjava.resourceLocator = FileLocator()
            this.service.staticFiles.externalLocation(staticFiles)
            this.service.port(port)
        } else {
            this.service.staticFiles.location(staticFiles)
            this.service.port(port)
        }
        // Port and static file locations are set before any route is mapped, as Spark requires, so
        // route registration comes last.
        initRoutes()
    }

    companion object {
        const val DEFAULT_PORT = 8080
    }

    lateinit var service: Service
    var port = DEFAULT_PORT
        private set
    /**
     * Chooses between file-system and classpath loading in init; nothing else reads it.
     */
    private var isDebug = debug
    private val staticFiles = staticFilesPath
    /**
     * Applied only if set before init, when initRoutes passes it to Spark.
     */
    private var notFoundCallback: Route? = null
    private var internalServerErrorCallback: Route? = null
    private var isAutoAddSlash = false
    /**
     * Normalized once so render can simply prepend it to a template name.
     */
    private val templatesPath = addSlashAtEnd(templatesPath)
    private var jinjava = Jinjava()

    private fun initRoutes() {

        // enableAllInfo keeps method and annotation details, which the filters below need. No
        // package restriction is given, so the whole classpath is scanned.
        val scanResult: ScanResult = ClassGraph()
            .enableAllInfo()
            .scan()

        // Only classes carrying WebApi are searched, so annotated methods in any other class never
        // become routes.
        val classes = scanResult.getClassesWithAnnotation(WebApi::class.qualifiedName)

        // Each list pairs one class's WebApi path with its methods for one verb. A method with two
        // verb annotations lands in two lists and gets two routes.
        val getMethods = ArrayList<Pair<String, MethodInfoList>>()
        val postMethods = ArrayList<Pair<String, MethodInfoList>>()
        val beforeMethods = ArrayList<Pair<String, MethodInfoList>>()
        val deleteMethods = ArrayList<Pair<String, MethodInfoList>>()
        val headMethods = ArrayList<Pair<String, MethodInfoList>>()
        val patchMethods = ArrayList<Pair<String, MethodInfoList>>()
        val putMethods = ArrayList<Pair<String, MethodInfoList>>()
        val connectMethods = ArrayList<Pair<String, MethodInfoList>>()
        val traceMethods = ArrayList<Pair<String, MethodInfoList>>()

        for (clazz in classes) {
            // Loading the class is needed to read the WebApi path value through reflection.
            val cl = clazz.loadClass()
            val ann = cl.getAnnotation(WebApi::class.java)

            // declaredMethodInfo covers only methods declared in this class, so annotated methods
            // inherited from a superclass are not registered.
            val gets = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebGet::class.qualifiedName) }
            val posts = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebPost::class.qualifiedName) }
            val befores = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebBefore::class.qualifiedName) }
            val deletes = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebDelete::class.qualifiedName) }
            val heads = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebHead::class.qualifiedName) }
            val patches = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebPatch::class.qualifiedName) }
            val puts = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebPut::class.qualifiedName) }
            val connects = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebConnect::class.qualifiedName) }
            val traces = clazz.declaredMethodInfo.filter { it.hasAnnotation(WebTrace::class.qualifiedName) }

            // Classes without methods for a verb add nothing to that verb's list.
            if (gets.size > 0) {
                getMethods.add(Pair(ann.path, gets))
            }
            if (posts.size > 0) {
                postMethods.add(Pair(ann.path, posts))
            }
            if (befores.size > 0) {
                beforeMethods.add(Pair(ann.path, befores))
            }
            if (deletes.size > 0) {
                deleteMethods.add(Pair(ann.path, deletes))
            }
            if (heads.size > 0) {
                headMethods.add(Pair(ann.path, heads))
            }
            if (patches.size > 0) {
                patchMethods.add(Pair(ann.path, patches))
            }
            if (puts.size > 0) {
                putMethods.add(Pair(ann.path, puts))
            }
            if (connects.size > 0) {
                connectMethods.add(Pair(ann.path, connects))
            }
            if (traces.size > 0) {
                traceMethods.add(Pair(ann.path, traces))
            }
        }

        notFoundCallback?.let { service.notFound(it) }
        internalServerErrorCallback?.let { service.internalServerError(it) }

        for (data in getMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebGet::class.java).let {
                    var path = data.first
                    // The parts are joined with one '/' after the class path, and the result ends
                    // in '/' unless the method path is empty. Class "/users" with method "list" or
                    // "list/" gives "/users/list/", and with "" gives "/users/".
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    // Each request on this route calls register with the Method captured for this
                    // iteration. acceptType limits matching to requests whose Accept header fits.
                    service.get(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        // Same path rule as the GET loop; the loops differ only in annotation type and Service
        // method.
        for (data in postMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebPost::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    service.post(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        for (data in beforeMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebBefore::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    // Filter handlers return nothing, so a before method's return value is
                    // dropped. Only its effects on the request or response, or a halt, matter.
                    service.before(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        for (data in deleteMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebDelete::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    service.delete(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        for (data in headMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebHead::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    service.head(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        for (data in patchMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebPatch::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    service.patch(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        for (data in putMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebPut::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    service.put(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        for (data in connectMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebConnect::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    service.connect(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        for (data in traceMethods) {
            for (info in data.second) {
                val m = info.loadClassAndGetMethod()
                m.getAnnotation(WebTrace::class.java).let {
                    var path = data.first
                    if (!path.endsWith('/')) path += '/'
                    path += if (!it.path.endsWith('/')) when (it.path.isEmpty()) {
                        true -> it.path
                        false -> it.path + '/'
                    } else it.path
                    service.trace(path, it.acceptType) { req, res -> register(req, res, m) }
                }
            }
        }

        // Every registered route ends in '/', and this catch-all filter redirects requests whose
        // path lacks one, so such paths can still reach them.
        if (isAutoAddSlash) {
            service.before("*", Filter { request, response ->

                val path = request.pathInfo()

                // With no parameters only the path is kept, so "/users" redirects to "/users/".
                // The return skips the second check.
                if (!path.endsWith('/') && request.raw().parameterMap.isEmpty()) {
                    response.redirect("$path/")
                    return@Filter
                }

                if (!path.endsWith('/') && request.raw().parameterMap.isNotEmpty()) {
                    // The query is rebuilt from the servlet parameter map, so "/users?id=7"
                    // redirects to "/users/?id=7".
                    response.redirect("$path/" + formatQueryParams(request.raw().parameterMap))
                }
            })
        }

        // Closing releases the scan's resources. The java.lang.reflect.Method objects captured by
        // the routes stay usable afterwards.
        scanResult.close()

    }

    /**
     * Runs once per request. It builds a fresh instance of the declaring class through its no-arg
     * constructor and fills only Request and Response parameters, so any other parameter is passed
     * as null. An exception thrown by the handler itself, such as a halt, goes on to Spark; any other
     * exception is printed and the route then yields null.
     */
    private fun register(req: Request, res: Response, m: Method): Any? {
        var result: Any? = null
        try {
            val configElement = MultipartConfigElement(System.getProperty("java.io.tmpdir"))
            // Lets the handler read multipart parts through the raw Jetty request, with uploaded
            // parts buffered under the system temp folder.
            req.attribute("org.eclipse.jetty.multipartConfig", configElement)
            // The handler class is resolved by name and built again on every request, so handler
            // objects keep no state between requests. A class without an accessible no-arg
            // constructor fails here.
            val cl = Class.forName(m.declaringClass.name)
            val instance = cl.getDeclaredConstructor().newInstance()
            val args = arrayOfNulls<Any>(m.parameterTypes.size)
            for (x in m.parameterTypes.indices) {
                // Types are compared exactly, so a parameter declared as a supertype such as Any
                // receives null rather than the request.
                when (m.parameterTypes[x].kotlin) {
                    Request::class -> args[x] = req
                    Response::class -> args[x] = res
                }
            }

            // Dispatch uses the declared return type. A method declared to return Any that
            // actually returns a Template takes the else branch and returns the Template object
            // itself.
            when (m.returnType) {
                DeferredResult::class.java -> {
                    // The handler's DeferredResult is resolved here, and the value from waitAndGet
                    // becomes the route result.
                    result = (m.invoke(instance, *args) as DeferredResult<*>).waitAndGet()
                }
                Template::class.java -> {
                    val template = m.invoke(instance, *args) as Template
                    // Renders with the template's name and model through render, so the name is
                    // relative to templatesPath.
                    return render(template.name, template.model)
                }
                else -> {
                    result = m.invoke(instance, *args)
                }
            }
        } catch (e: InvocationTargetException) {
            // Unwrapping lets Spark see the handler's own exception, such as the one thrown by
            // halt, instead of the reflection wrapper.
            throw e.targetException
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return result
    }

    fun enableAutoAddSlash() {
        isAutoAddSlash = true
    }

    fun setNotFoundCallback(route: Route) {
        notFoundCallback = route
    }

    fun setInternalServerErrorCallback(route: Route) {
        internalServerErrorCallback = route
    }

    /**
     * Spark's halt throws an exception rather than returning. Inside a handler, register rethrows
     * it unwrapped, so Spark ends the request with the given status or body. All overloads need
     * the service to exist first.
     */
    fun halt() {
        service.halt()
    }

    fun halt(status: Int) {
        service.halt(status)
    }

    fun halt(body: String) {
        service.halt(body)
    }

    fun halt(status: Int, body: String) {
        service.halt(status, body)
    }

    /**
     * Reading the lateinit service throws if neither init nor the Service constructor has set it.
     */
    fun stop() {
        service.stop()
    }

    /**
     * Resolves, for example, "index.html" to "web/templates/index.html" through the current
     * resource locator. The template is then rendered with the model, which defaults to an empty
     * map. Before init, debug mode still uses the default locator, since FileLocator is installed
     * only in init.
     */
    fun render(templatePath: String, model: Map<String?, Any?> = HashMap()): String {
        val template = jinjava.resourceLocator.getString(templatesPath + templatePath, Charset.forName("UTF-8"), jinjava.newInterpreter())
        return jinjava.render(template, model)
    }

    /**
     * Uses '/', which both the classpath and the file system accept, so "web/templates" becomes
     * "web/templates/" on every platform.
     */
    private fun addSlashAtEnd(string: String) = if (!string.endsWith('/')) {
        string + '/'
    } else {
        string
    }

    /**
     * Builds "?a=1&b=3" from {a=[1,2], b=[3]}, and an empty map gives "". Names and values are
     * URL-encoded again, so "a&b" comes back as "a%26b".
     */
    private fun formatQueryParams(params: MutableMap<String, Array<String>>): String {
        // Entries follow the map's iteration order. reduce inserts '&' only between two or more
        // entries, and an empty stream falls through to orElse.
        return params.entries
            .stream()
            .map { x: Map.Entry<String, Array<String>> -> URLEncoder.encode(x.key, "UTF-8") + "=" + URLEncoder.encode(x.value[0], "UTF-8") }
            .reduce { p1: String, p2: String -> "$p1&$p2" }
            .map { s: String -> "?$s" }
            .orElse("")
    }
}
