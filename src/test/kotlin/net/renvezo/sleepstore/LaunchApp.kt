package net.renvezo.sleepstore

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import standin.framework.FrameworkHost

/** Starts the app as a phone would: `mvn -q test -Dtest=LaunchApp`. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        // Robolectric has created the manifest's Application; the framework now loads the module into
        // the app's own process and binds its service, then the launcher activity starts.
        val host = FrameworkHost(javaClass.classLoader!!).start(BuildConfig.APPLICATION_ID)
        host.bindService()
        repeat(200) { if (ShadowLog.getLogsForTag("OneUIModsBinder").isEmpty()) Thread.sleep(25) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println(activity.title)
        texts(activity.findViewById<android.view.View>(android.R.id.content)!!).forEach(::println)

        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
    }
}
