/*
 * Robolectric tests of MainActivity and of the module's service connection, which find views by
 * what they show rather than by id. texts flattens a view tree into its visible, non-empty
 * strings, and buttonAfter finds the first button after a given text. Both therefore rely on the
 * order in which onCreate adds views. setUp clears the static frameworkInjected flag, because
 * starting a FrameworkHost sets it and it would otherwise carry over into later tests.
 */
package net.renvezo.sleepstore

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import standin.framework.FrameworkHost

/** The shown texts of a view tree, in order. */
fun texts(view: View): List<String> = when {
    // A hidden view hides its whole subtree, which is how the GONE apply button drops out of the
    // list.
    view.visibility != View.VISIBLE -> emptyList()
    // Empty strings are dropped, so the blank repair status never appears as an entry.
    view is TextView -> listOf(view.text.toString()).filter(String::isNotEmpty)
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        MainActivity.frameworkInjected = false
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun Activity.screen() = texts(window.decorView)

    /**
     * Walks the tree depth-first in child order, the same order texts uses.
     */
    private fun Activity.buttonAfter(text: String): Button {
        val views = mutableListOf<View>()
        fun walk(view: View) {
            views += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(window.decorView)
        // Skips everything before the first TextView showing the given text, then takes the first
        // Button. If no TextView matches, indexOfFirst gives -1 and drop throws
        // IllegalArgumentException.
        return views.drop(views.indexOfFirst { it is TextView && it.text == text }).first { it is Button } as Button
    }

    @Test
    fun launchShowsFrameworkStatus() {
        val inactive = launch().screen()
        assertTrue(inactive.containsAll(listOf(app.getString(R.string.framework_inactive), app.getString(R.string.framework_hint))))

        // Starting the host for the app's own package is what sets frameworkInjected, so the
        // second launch shows the active text.
        val host = FrameworkHost(javaClass.classLoader!!).start(BuildConfig.APPLICATION_ID)
        val active = launch().screen()
        assertTrue(app.getString(R.string.framework_active) in active)
        assertFalse(app.getString(R.string.framework_hint) in active)
        assertEquals("the app's own process is not hooked", emptyList<Any>(), host.hooked)
    }

    @Test
    fun storeRowsOpenTheInstalledStore() {
        // This package name is what the installed row shows as its second line, so
        // buttonAfter(pkg) lands on that row's open button.
        val pkg = "dev.imranr.obtainium.fdroid"
        val manager = shadowOf(app.packageManager)
        manager.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        // The launcher entry makes getLaunchIntentForPackage resolve to $pkg.Main, which the click
        // then starts.
        manager.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } },
        )
        val activity = launch()
        activity.buttonAfter(pkg).performClick()
        assertEquals("$pkg.Main", shadowOf(activity).nextStartedActivity.component!!.className)

        val playStore = app.getString(R.string.play_store)
        // The line right after the Play Store label is that row's install status.
        assertEquals(app.getString(R.string.not_installed), activity.screen().let { it[it.indexOf(playStore) + 1] })
        activity.buttonAfter(playStore).performClick()
        assertEquals(app.getString(R.string.store_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun repairIsUnavailableHereAndWhenTheRootRunFails() {
        val unavailable = app.getString(R.string.repair_unavailable)
        val scan = app.getString(R.string.repair_scan)
        // With Robolectric's default SDK and manufacturer, repair is unsupported, so only the
        // unavailable text appears and no scan button does.
        assertTrue(unavailable in launch().screen())
        assertFalse(scan in launch().screen())

        val sdk = Build.VERSION.SDK_INT
        // With SDK 37 and the samsung manufacturer, the screen offers repair, as the next
        // assertion checks.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 37)
        ShadowBuild.setManufacturer("samsung")
        try {
            val activity = launch()
            assertFalse(unavailable in activity.screen())
            // The first button after the description is the scan button.
            activity.buttonAfter(app.getString(R.string.repair_description)).performClick()
            // Runs 200 rounds. Each round idles the main looper so the posted result can run, and
            // sleeps 50 ms while the text is still missing, which adds up to about 10 s at most.
            repeat(200) {
                shadowOf(Looper.getMainLooper()).idle()
                if (unavailable !in activity.screen()) Thread.sleep(50)
            }
            assertTrue("there is no su here", unavailable in activity.screen())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun serviceConnectionLogsMetadataAndDisconnect() {
        val host = FrameworkHost(javaClass.classLoader!!)
        // True once any log line under the tag OneUIModsBinder starts with the given prefix.
        fun logged(prefix: String) = ShadowLog.getLogsForTag("OneUIModsBinder").any { it.msg.startsWith(prefix) }
        host.bindService()
        val connected = "CONNECTED ${BuildConfig.APPLICATION_ID} api=102 framework=${FrameworkHost.NAME} version=${FrameworkHost.VERSION_CODE}"
        // Polls for up to 200 × 25 ms, about 5 s, because the connected line can be logged after
        // bindService returns.
        repeat(200) { if (!logged(connected)) Thread.sleep(25) }
        assertTrue(logged(connected))
        host.dropService()
        assertTrue(logged("DISCONNECTED ${BuildConfig.APPLICATION_ID}"))
    }
}
