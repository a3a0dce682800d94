package ke.co.kramservice

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The start command (README): opens the app from the manifest's launcher activity against the
 * replacement server, follows the screens it opens by itself until one waits for the user, then
 * prints that screen's texts and writes it to start.png. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class StartApp {

    @Test
    fun start() {
        AppDriver.server()
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        while (intent != null) {
            println("opening " + intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            val opener = activity
            intent = null
            try {
                AppDriver.waitUntil(5) { intent = shadowOf(opener).nextStartedActivity; intent != null }
            } catch (waiting: IllegalStateException) {
                // nothing more opens by itself: this screen waits for the user
            }
        }
        val screen = activity!!.window.decorView
        println("screen " + activity.javaClass.name + ":")
        AppDriver.texts(screen).filter { it.isNotBlank() }.forEach { println("  " + it) }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        FileOutputStream("start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote start.png")
    }
}
