// Stand-in for io.github.libxposed.api.XposedModuleInterface, which no reachable registry serves:
// the callbacks that the framework makes into a module and their parameters, as StoreHook uses them.
package io.github.libxposed.api

interface XposedModuleInterface {
    interface ModuleLoadedParam {
        val processName: String
    }

    interface PackageReadyParam {
        val packageName: String
        val classLoader: ClassLoader
        val isFirstPackage: Boolean
    }

    interface HotReloadingParam {
        /** What the old instance hands to the new one. */
        var savedInstanceState: Any?
    }

    /** The framework passes an object that is also a [ModuleLoadedParam]. */
    interface HotReloadedParam {
        val savedInstanceState: Any?
        val oldHookHandles: List<XposedInterface.HookHandle>
    }

    fun onModuleLoaded(param: ModuleLoadedParam) = Unit

    fun onPackageReady(param: PackageReadyParam) = Unit

    /** Returns true to agree to be replaced by a fresh instance. */
    fun onHotReloading(param: HotReloadingParam): Boolean = false

    fun onHotReloaded(param: HotReloadedParam) = Unit
}
