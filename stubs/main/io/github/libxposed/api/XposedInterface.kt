// Stand-in for io.github.libxposed.api.XposedInterface, the modern Xposed API, which no reachable
// registry serves. Written from this project's callers (ModernHook, StoreHook) with only the members
// they use; the framework behind it is stood in by standin.framework.FrameworkHost.
package io.github.libxposed.api

import java.lang.reflect.Executable

interface XposedInterface {
    val apiVersion: Int
    val frameworkName: String
    val frameworkVersion: String

    /** Starts a hook on a method or constructor; it is active once [HookBuilder.intercept] returns. */
    fun hook(origin: Executable): HookBuilder

    fun deoptimize(executable: Executable): Boolean

    fun log(priority: Int, tag: String, message: String)

    enum class ExceptionMode {
        /** An interceptor's own exception is logged and the call falls back to the original. */
        PROTECTIVE,
    }

    /** One hooked call as an interceptor sees it. */
    interface Chain {
        val thisObject: Any?
        val args: List<Any?>

        /** Runs the next interceptor, and at the end the original, with these arguments. */
        fun proceed(args: Array<Any?>): Any?
    }

    interface HookBuilder {
        fun setId(id: String): HookBuilder

        fun setExceptionMode(mode: ExceptionMode): HookBuilder

        fun intercept(interceptor: (Chain) -> Any?): HookHandle
    }

    interface HookHandle {
        fun unhook()
    }
}
