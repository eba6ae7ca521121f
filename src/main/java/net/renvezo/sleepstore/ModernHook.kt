/*
 * Adapts the libxposed hook API to a before/after callback style built around a mutable per-call
 * parameter object. `attach` must run first: every call that goes through `requireModule` throws
 * until it has, while `log` quietly does nothing. Each hook builds a fresh `Param` from the
 * intercepted chain and runs the callback's before step. It then runs the original method unless a
 * result was already set, runs the after step, and finally returns the result or rethrows. Callers
 * undo hooks through `Handle` objects.
 */
package net.renvezo.sleepstore

import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import java.lang.reflect.Executable

object ModernHook {
    /**
     * Subclasses override the protected hooks, and the interceptor reaches them only through the
     * internal `before` and `after` wrappers.
     */
    abstract class Callback {
        protected open fun beforeHookedMethod(param: Param) = Unit

        protected open fun afterHookedMethod(param: Param) = Unit

        internal fun before(param: Param) = beforeHookedMethod(param)

        internal fun after(param: Param) = afterHookedMethod(param)
    }

    class Param internal constructor(chain: XposedInterface.Chain) {
        private var rawResult: Any? = null
        private var throwable: Throwable? = null
        /**
         * Set only by the `result` setter. It makes `proceed` skip the original method when a
         * before callback has already chosen the return value.
         */
        private var returnEarly = false

        @JvmField
        val thisObject: Any? = chain.thisObject

        @JvmField
        val args: Array<Any?> = chain.args.toTypedArray()

        fun hasThrowable(): Boolean = throwable != null

        /**
         * Setting `result` clears any stored throwable. An after callback can therefore turn a
         * thrown exception into a normal return.
         */
        var result: Any?
            get() = rawResult
            set(value) {
                rawResult = value
                throwable = null
                returnEarly = true
            }

        fun setObjectExtra(key: String, value: Any?) {
            extras[key] = value
        }

        fun getObjectExtra(key: String): Any? = extras[key]

        /**
         * A new `Param` is built for every invocation, so extras only let the before and after
         * steps of one call share values.
         */
        private val extras = mutableMapOf<String, Any?>()

        // Runs the original method unless a result was already set in the before callback.
        internal fun proceed(chain: XposedInterface.Chain) {
            if (returnEarly) return
            try {
                rawResult = chain.proceed(args)
            } catch (t: Throwable) {
                // The exception is stored rather than thrown so the after callback still runs.
                // `resultOrThrow` rethrows it afterwards.
                throwable = t
            }
        }

        internal fun resultOrThrow(): Any? {
            throwable?.let { throw it }
            return rawResult
        }
    }

    fun interface Handle {
        fun unhook()
    }

    /**
     * Volatile so that a module set by `attach` is visible to threads that run hooks later.
     */
    @Volatile
    private var module: XposedModule? = null

    @JvmStatic
    fun attach(value: XposedModule) {
        // With an API version of 101 or lower, `check` throws `IllegalStateException` and the
        // module stays unattached.
        check(value.apiVersion >= 102) { "Xposed API 102 is required" }
        module = value
    }

    @JvmStatic fun apiVersion(): Int = requireModule().apiVersion

    @JvmStatic fun frameworkDescription(): String {
        val value = requireModule()
        return "${value.frameworkName} ${value.frameworkVersion}"
    }

    /**
     * Passing false loads the class without running its static initializers. A null loader means
     * this class's own, whose parents on a phone end at the boot loader.
     */
    @JvmStatic
    fun findClass(name: String, loader: ClassLoader?): Class<*> =
        Class.forName(name, false, loader ?: ModernHook::class.java.classLoader)

    @JvmStatic
    fun findAndHookMethod(owner: Class<*>, name: String, vararg signature: Any?): Handle {
        // For example, `(c, "m", String::class.java, cb)` looks up `m(String)` and hooks it with
        // `cb`. Any non-Class element before the callback fails the cast with
        // `ClassCastException`.
        val callback = signature.lastOrNull() as? Callback
            ?: throw IllegalArgumentException("Last argument must be a callback")
        val parameters = signature.dropLast(1)
            .map { it as Class<*> }
            .toTypedArray()
        val method = try {
            // `getDeclaredMethod` finds only methods declared on `owner` itself, not inherited
            // ones.
            owner.getDeclaredMethod(name, *parameters)
        } catch (error: NoSuchMethodException) {
            throw IllegalStateException("${owner.name}#$name signature changed", error)
        }
        method.isAccessible = true
        return hookMethod(method, callback)
    }

    @JvmStatic
    fun hookMethod(executable: Executable, callback: Callback): Handle {
        val handle = requireModule().hook(executable)
            .setId("sleepstore")
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept { chain ->
                val param = Param(chain)
                callback.before(param)
                param.proceed(chain)
                callback.after(param)
                // The value returned from `intercept` is what the hooked method's caller receives.
                param.resultOrThrow()
            }
        return Handle { handle.unhook() }
    }

    @JvmStatic
    fun hookAllConstructors(owner: Class<*>, callback: Callback): List<Handle> {
        val handles = mutableListOf<Handle>()
        try {
            owner.declaredConstructors.forEach { constructor ->
                constructor.isAccessible = true
                handles += hookMethod(constructor, callback)
            }
        } catch (error: Throwable) {
            // Roll back the hooks installed so far.
            handles.forEach { it.unhook() }
            // Runtime exceptions and errors are rethrown unchanged. Checked exceptions are
            // wrapped, so callers only ever see unchecked ones.
            when (error) {
                is RuntimeException, is Error -> throw error
                else -> throw IllegalStateException(error)
            }
        }
        // The list is empty when `owner` declares no constructors.
        return handles
    }

    @JvmStatic
    fun deoptimize(executable: Executable): Boolean = requireModule().deoptimize(executable)

    @JvmStatic
    fun log(message: String) {
        // When no module is attached, logging is skipped instead of throwing.
        module?.log(Log.INFO, "SleepStore", message)
    }

    private fun requireModule(): XposedModule =
        checkNotNull(module) { "Modern Xposed module is not attached" }
}
