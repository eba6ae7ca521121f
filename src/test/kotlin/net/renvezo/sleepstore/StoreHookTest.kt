/*
 * Robolectric tests of StoreHook running in a store process on SamsungPhone's package service.
 * bootPhone gives SLEEPING state 4 from auto_disabler, DISABLED state 3 and NORMAL the default
 * state. The top-level helpers are shared with the other test files: start loads modules and then
 * marks the package ready, and attachStore runs Application.attach through the host and waits for
 * the check thread. Calls made through host.call pass through the hooks, while direct calls on
 * phone read the stored state. tearDown restores SDK_INT, which some tests change.
 */
package net.renvezo.sleepstore

import android.app.Application
import android.app.ApplicationPackageManager
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller.SessionParams
import android.content.pm.ParceledListSlice
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import standin.device.SamsungPhone
import standin.framework.FrameworkHost

/**
 * Package names shared by the test files in this package; STORE is also the process name the
 * module is loaded into.
 */
const val STORE = "com.android.vending"
const val SLEEPING = "com.example.sleeping"
const val DISABLED = "com.example.disabled"
const val NORMAL = "com.example.normal"

/** A Samsung phone with a deep-sleeping, a user-disabled and a normal app. */
fun bootPhone(): SamsungPhone.PackageService = SamsungPhone.boot().also { phone ->
    listOf(SLEEPING, DISABLED, NORMAL).forEachIndexed { index, name -> SamsungPhone.install(name, 10123 + index) }
    // auto_disabler is the only caller for which PackageService sets the auto-disabled mark, so
    // SLEEPING is the one deep-sleeping app. The three apps get uids 10123, 10124 and 10125 by
    // index.
    phone.setApplicationEnabledSetting(SLEEPING, 4, 0, 0, "auto_disabler")
    // State 3 set by another caller, so DISABLED is disabled without the mark.
    phone.setApplicationEnabledSetting(DISABLED, 3, 0, 0, "com.android.settings")
}

/** The framework loads the module into a process and hands it the package's class loader. */
fun FrameworkHost.start(process: String, pkg: String = process) = apply {
    // Modules load for the process first; the package is then reported ready with the class loader
    // that loaded StoreHook.
    loadModules(process)
    packageReady(pkg, StoreHook::class.java.classLoader!!, true)
}

/**
 * Joins each live thread named SleepStore-check for up to 10 s; with no such thread it returns at
 * once.
 */
fun awaitCheck() = Thread.getAllStackTraces().keys.filter { it.name == "SleepStore-check" }.forEach { it.join(10_000) }

/** The store's Application, attached through the host, which starts the module's check. */
fun FrameworkHost.attachStore(): Context {
    // A wrapper whose package name is STORE, so the check started by attach sees the store's
    // context.
    val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getPackageName() = STORE
    }
    val application = Application()
    // Called through the host so that the attach hook runs and starts the check.
    call(Application::class.java.getDeclaredMethod("attach", Context::class.java), application, context)
    awaitCheck()
    ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", application)
    return context
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SamsungPhone.ShadowAppGlobals::class])
class StoreHookTest {
    private lateinit var phone: SamsungPhone.PackageService
    private val host = FrameworkHost(javaClass.classLoader!!)
    private val manager get() = RuntimeEnvironment.getApplication().packageManager
    /**
     * Captured when the test instance is built, before any test changes it, so tearDown can put it
     * back.
     */
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun setUp() {
        phone = bootPhone()
    }

    @After
    fun tearDown() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)

    /**
     * getDeclaredMethod sees only methods that the given class declares itself, which is why
     * phone.javaClass is used for the service's overrides.
     */
    private fun method(owner: Class<*>, name: String, vararg types: Class<*>) = owner.getDeclaredMethod(name, *types)

    private val string = String::class.java
    private val int = Int::class.javaPrimitiveType!!
    private val long = Long::class.javaPrimitiveType!!

    @Test
    fun deepSleepingAppReadsAsEnabledThroughEveryRead() {
        host.start(STORE)
        val info = method(ApplicationPackageManager::class.java, "getApplicationInfo", string, int)
        val state = method(ApplicationPackageManager::class.java, "getApplicationEnabledSetting", string)
        val service = phone.javaClass
        fun applicationInfo(pkg: String) = host.call(info, manager, pkg, 0) as ApplicationInfo

        // SLEEPING is stored as 4, but the hooked reads report it enabled with state 0, through
        // the manager and through each service call.
        assertTrue(applicationInfo(SLEEPING).enabled)
        assertEquals(0, applicationInfo(SLEEPING).enabledSetting)
        assertEquals(0, host.call(state, manager, SLEEPING))
        assertTrue((host.call(method(service, "getApplicationInfo", string, long, int), phone, SLEEPING, 0L, 0) as ApplicationInfo).enabled)
        assertTrue((host.call(method(service, "getPackageInfo", string, long, int), phone, SLEEPING, 0L, 0) as PackageInfo).applicationInfo!!.enabled)
        assertEquals(0, host.call(method(service, "getApplicationEnabledSetting", string, int), phone, SLEEPING, 0))
        assertEquals(false, host.call(method(service, "isPackageAutoDisabled", string, int), phone, SLEEPING, 0))
        val list = host.call(method(service, "getInstalledPackages", long, int), phone, 0L, 0) as ParceledListSlice<*>
        val listed = list.list.map { it as PackageInfo }.associate { it.packageName to it.applicationInfo!!.enabled }
        // filterKeys keeps only the three apps that bootPhone installed.
        assertEquals(mapOf(SLEEPING to true, DISABLED to false, NORMAL to true), listed.filterKeys { it.startsWith("com.example") })

        // The user's choice stands, and the raw state is untouched.
        assertFalse(applicationInfo(DISABLED).enabled)
        // DISABLED still reads as 3, and the stored state of SLEEPING stays 4.
        assertEquals(3, host.call(state, manager, DISABLED))
        assertEquals(4, phone.getApplicationEnabledSetting(SLEEPING, 0))
    }

    @Test
    fun enablingDeepSleepingAppIsDroppedAndDisablingPasses() {
        host.start(STORE)
        val set = method(phone.javaClass, "setApplicationEnabledSetting", string, int, int, int, string)
        // The store's enable request, state 1, is dropped: the state stays 4 and ENABLE_BLOCKED is
        // logged.
        host.call(set, phone, SLEEPING, 1, 0, 0, STORE)
        assertEquals(4, phone.getApplicationEnabledSetting(SLEEPING, 0))
        assertTrue(host.log.any { "ENABLE_BLOCKED package=$SLEEPING" in it })

        // Requests that are not an enable of a deep-sleeping app pass: SLEEPING goes to 2 and
        // NORMAL goes to 1.
        host.call(set, phone, SLEEPING, 2, 0, 0, STORE)
        host.call(set, phone, NORMAL, 1, 0, 0, STORE)
        assertEquals(2, phone.getApplicationEnabledSetting(SLEEPING, 0))
        assertEquals(1, phone.getApplicationEnabledSetting(NORMAL, 0))
    }

    @Test
    fun updateSessionKeepsDeepSleepingAppDisabledOnACopy() {
        host.start(STORE)
        var sent: SessionParams? = null
        // Acts as the installer service: it checks the interface token, keeps the SessionParams it
        // receives and replies with session id 7.
        val installer = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("android.content.pm.IPackageInstaller")
                sent = data.readTypedObject(SessionParams.CREATOR)
                reply!!.writeNoException()
                reply.writeInt(7)
                return true
            }
        }
        // The proxy writes its arguments into a Parcel for this binder, so sent is what was
        // marshalled, not the caller's object.
        val proxyType = Class.forName("android.content.pm.IPackageInstaller\$Stub\$Proxy")
        val proxy = proxyType.getDeclaredConstructor(IBinder::class.java).apply { isAccessible = true }.newInstance(installer)
        val create = method(proxyType, "createSession", SessionParams::class.java, string, string, int)
        fun update(pkg: String) = SessionParams(SessionParams.MODE_FULL_INSTALL).apply { setAppPackageName(pkg) }
            .also { assertEquals(7, host.call(create, proxy, it, STORE, null, 0)) }

        // The marshalled params for SLEEPING carry the persistent flag, while the caller's own
        // params stay without it.
        val params = update(SLEEPING)
        assertTrue(sent!!.applicationEnabledSettingPersistent)
        assertFalse(params.applicationEnabledSettingPersistent)
        assertTrue(host.log.any { "UPDATE_KEEP_DISABLED package=$SLEEPING" in it })
        update(NORMAL)
        // An update of NORMAL is sent without the flag.
        assertFalse(sent!!.applicationEnabledSettingPersistent)
    }

    @Test
    fun checkWritesItsReportAfterApplicationAttach() {
        host.start(STORE)
        val context = host.attachStore()
        val report = JSONObject(File(context.filesDir, "sleepstore-diagnostics.json").readText())
        assertEquals(STORE, report.getString("process"))
        // 1 and 1 here match SLEEPING reading as enabled and DISABLED staying disabled.
        assertEquals(1, report.getInt("deepSleepingVisible"))
        assertEquals(1, report.getInt("disabledPreserved"))
        assertTrue(host.log.any { it.contains("CHECK {") })
    }

    @Test
    fun noHooksOffSamsungOnSdk38InExcludedPackagesOrSystemServer() {
        // Each call builds a new host, so every case starts without hooks.
        fun start(process: String, pkg: String = process) = FrameworkHost(javaClass.classLoader!!).start(process, pkg)
        val excluded = start("com.samsung.android.sm")
        val server = start("system_server", STORE)
        ShadowBuild.setManufacturer("Google")
        val other = start(STORE)
        ShadowBuild.setManufacturer("samsung")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 38)
        val newer = start(STORE)
        // None of the four installs any hook: an excluded package, system_server, a non-samsung
        // manufacturer, or SDK 38. The last two log UNSUPPORTED.
        listOf(excluded, server, other, newer).forEach { assertEquals(emptyList<Any>(), it.hooked) }
        assertTrue(other.log.any { "UNSUPPORTED" in it } && newer.log.any { "UNSUPPORTED" in it })
    }

    @Test
    fun hotReloadInstallsNewHooksBeforeRemovingOldOnes() {
        host.start(STORE)
        val context = host.attachStore()
        // Deleted so that its reappearance shows the check ran again after the reload.
        val report = File(context.filesDir, "sleepstore-diagnostics.json").apply { delete() }
        val before = host.hooked
        val old = host.log.size
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)

        host.hotReload()
        awaitCheck()
        val reload = host.log.drop(old)
        // HOOK_READY must be logged before HOT_RELOAD, meaning the new hooks are in place before
        // the old ones go.
        assertTrue(reload.indexOfFirst { "HOOK_READY" in it } < reload.indexOfFirst { "HOT_RELOAD" in it })
        // The new instance's hooks replace the old ones; the check's attach hook is not needed again.
        assertEquals(before - attach, host.hooked)
        assertTrue("the check restarts in the running store", report.exists())

        // A reload that cannot install keeps the hooks that were there.
        ShadowBuild.setManufacturer("Google")
        host.hotReload()
        assertEquals(before - attach, host.hooked)
        // The kept hooks still drop the enable request, so the state stays 4.
        host.call(method(phone.javaClass, "setApplicationEnabledSetting", string, int, int, int, string), phone, SLEEPING, 1, 0, 0, STORE)
        assertEquals(4, phone.getApplicationEnabledSetting(SLEEPING, 0))
    }
}
