// Stand-in for the Xposed framework (LSPosed), the host program that loads modules into app
// processes; it is not rebuilt. It loads the classes named in META-INF/xposed/java_init.list,
// makes the module callbacks, keeps the hooks that modules register, hot-reloads modules, binds
// its service to the module's app, and keeps and prints the modules' log lines.
// A plain JVM cannot divert direct calls: only calls made through [FrameworkHost.call] run through
// the interceptors, and a call made any other way reaches the original alone.
package standin.framework

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedInterface.Chain
import io.github.libxposed.api.XposedInterface.ExceptionMode
import io.github.libxposed.api.XposedInterface.HookHandle
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.CopyOnWriteArrayList

class FrameworkHost(private val classLoader: ClassLoader, private val api: Int = 102) {
    val log = CopyOnWriteArrayList<String>()
    private val hooks = CopyOnWriteArrayList<Hook>()
    private val modules = mutableListOf<Framework>()
    private var processName = ""
    private val service = object : XposedService {
        override val apiVersion get() = api
        override val frameworkName get() = NAME
        override val frameworkVersionCode get() = VERSION_CODE
    }

    /** What each active hook intercepts, a method or constructor a hook. */
    val hooked: List<Executable> get() = hooks.map { it.origin }

    /** Starts the process: each module named in java_init.list is created and told it was loaded. */
    fun loadModules(processName: String): List<XposedModule> {
        this.processName = processName
        val names = classLoader.getResources("META-INF/xposed/java_init.list").toList()
            .flatMap { it.readText().lines() }.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }
            .distinct() // a class loader may list the same resource through its parent too
        return names.map { name ->
            create(classLoader.loadClass(name)).also { it.module.onModuleLoaded(Loaded(processName)) }.module
        }
    }

    fun packageReady(packageName: String, loader: ClassLoader, isFirstPackage: Boolean) {
        val param = object : XposedModuleInterface.PackageReadyParam {
            override val packageName = packageName
            override val classLoader = loader
            override val isFirstPackage = isFirstPackage
        }
        modules.toList().forEach { it.module.onPackageReady(param) }
    }

    /** Replaces each module that agrees with a fresh instance, which gets the old one's state and hooks. */
    fun hotReload(): List<XposedModule> = modules.toList().map { old ->
        val reloading = object : XposedModuleInterface.HotReloadingParam {
            override var savedInstanceState: Any? = null
        }
        if (!old.module.onHotReloading(reloading)) return@map old.module
        val fresh = create(old.module.javaClass)
        modules -= old
        fresh.module.onHotReloaded(Reloaded(processName, reloading.savedInstanceState, old.handles.toList()))
        fresh.module
    }

    /** Runs a hooked method, or constructor, through its interceptors and then the original. */
    fun call(origin: Executable, receiver: Any?, vararg args: Any?): Any? =
        proceed(origin, receiver, hooks.filter { it.origin == origin }, 0, args.toList())

    fun bindService() = XposedServiceHelper.bind(service)

    fun dropService() = XposedServiceHelper.died(service)

    private fun create(type: Class<*>): Framework {
        val module = type.getDeclaredConstructor().newInstance() as XposedModule
        return Framework(module).also { module.attachFramework(it); modules += it }
    }

    private fun proceed(origin: Executable, receiver: Any?, chain: List<Hook>, index: Int, args: List<Any?>): Any? {
        if (index == chain.size) return original(origin, receiver, args)
        val hook = chain[index]
        val link = Link(receiver, args) { proceed(origin, receiver, chain, index + 1, it) }
        return try {
            hook.interceptor(link)
        } catch (error: Throwable) {
            // The original's own exception passes; any other is the interceptor's fault.
            if (hook.mode != ExceptionMode.PROTECTIVE || error === link.thrown) throw error
            record("E", hook.id, "interceptor of $origin failed, the original answers: $error")
            if (!link.proceeded) return proceed(origin, receiver, chain, index + 1, args)
            link.thrown?.let { throw it }
            link.result
        }
    }

    private fun original(origin: Executable, receiver: Any?, args: List<Any?>): Any? = try {
        origin.isAccessible = true
        when (origin) {
            is Method -> origin.invoke(receiver, *args.toTypedArray())
            is Constructor<*> -> origin.newInstance(*args.toTypedArray())
        }
    } catch (error: InvocationTargetException) {
        throw error.cause ?: error
    }

    private fun record(level: String, tag: String, message: String) {
        val line = "$level/$tag: $message"
        log += line
        println(line)
    }

    private class Link(
        override val thisObject: Any?,
        override val args: List<Any?>,
        private val next: (List<Any?>) -> Any?,
    ) : Chain {
        var proceeded = false
        var result: Any? = null
        var thrown: Throwable? = null

        override fun proceed(args: Array<Any?>): Any? {
            proceeded = true
            return try {
                next(args.toList()).also { result = it }
            } catch (error: Throwable) {
                thrown = error
                throw error
            }
        }
    }

    private inner class Hook(
        val origin: Executable,
        val id: String,
        val mode: ExceptionMode?,
        val interceptor: (Chain) -> Any?,
        private val owner: Framework,
    ) : HookHandle {
        override fun unhook() {
            hooks -= this
            owner.handles -= this
        }
    }

    /** What one module instance sees as its framework. */
    private inner class Framework(val module: XposedModule) : XposedInterface {
        val handles = CopyOnWriteArrayList<HookHandle>()
        override val apiVersion get() = api
        override val frameworkName get() = NAME
        override val frameworkVersion get() = VERSION

        override fun hook(origin: Executable) = object : XposedInterface.HookBuilder {
            private var id = module.javaClass.name
            private var mode: ExceptionMode? = null

            override fun setId(id: String) = apply { this.id = id }

            override fun setExceptionMode(mode: ExceptionMode) = apply { this.mode = mode }

            override fun intercept(interceptor: (Chain) -> Any?): HookHandle =
                Hook(origin, id, mode, interceptor, this@Framework).also { hooks += it; handles += it }
        }

        // Nothing is compiled ahead here, so every method already runs as written.
        override fun deoptimize(executable: Executable) = true

        override fun log(priority: Int, tag: String, message: String) =
            record("VDIWEA".getOrElse(priority - 2) { '?' }.toString(), tag, message)
    }

    private class Loaded(override val processName: String) : XposedModuleInterface.ModuleLoadedParam

    private class Reloaded(
        processName: String,
        override val savedInstanceState: Any?,
        override val oldHookHandles: List<HookHandle>,
    ) : XposedModuleInterface.HotReloadedParam, XposedModuleInterface.ModuleLoadedParam by Loaded(processName)

    companion object {
        const val NAME = "Xposed stand-in"
        const val VERSION = "1.0"
        const val VERSION_CODE = 1L
    }
}
