// Stand-in for io.github.libxposed.api.XposedModule, which no reachable registry serves. A module
// has a no-argument constructor; the framework hands itself in through attachFramework before its
// first callback, and the module's XposedInterface calls go to it.
package io.github.libxposed.api

import java.lang.reflect.Executable

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    private lateinit var framework: XposedInterface

    fun attachFramework(framework: XposedInterface) {
        this.framework = framework
    }

    override val apiVersion: Int get() = framework.apiVersion
    override val frameworkName: String get() = framework.frameworkName
    override val frameworkVersion: String get() = framework.frameworkVersion

    override fun hook(origin: Executable) = framework.hook(origin)

    override fun deoptimize(executable: Executable) = framework.deoptimize(executable)

    override fun log(priority: Int, tag: String, message: String) = framework.log(priority, tag, message)
}
