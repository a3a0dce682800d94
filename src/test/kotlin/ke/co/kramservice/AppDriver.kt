package ke.co.kramservice

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import ke.co.kramservice.landing.landing
import ke.co.kramservice.settings.MainActivity
import kraserver.KraServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.reflect.KMutableProperty0

/**
 * What the tests share: the replacement server, started once per JVM on a free loopback port and set as
 * kra_Urls before any app class reads it, and small steps that drive the app as a user does.
 */
object AppDriver {

    init {
        // A spinner reports a new selection as the framework does (on layout, with the selected view),
        // not through Robolectric's stand-in call with a null view.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        if (System.getProperty("kra_Urls") == null) {
            System.setProperty("kra_Urls", "http://127.0.0.1:" + KraServer.start(0))
        }
    }

    /** Call first in each test class (a @Before), before any app class loads. */
    fun server() = Unit

    /** Runs the main looper in small steps (background requests finish meanwhile) until [done] holds. */
    fun waitUntil(seconds: Long = 15, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Logs in on the landing screen as a user does and returns the home that opens. */
    fun login(pin: String = "A000000001K", password: String = "Test@1234"): MainActivity {
        val landing = Robolectric.buildActivity(landing::class.java).setup().get()
        logIn(landing, pin, password)
        return next(landing, MainActivity::class.java)
    }

    /** Types the PIN and password into [screen] and taps Log in. */
    fun logIn(screen: landing, pin: String, password: String) {
        screen.findViewById<TextView>(R.id.username).text = pin
        screen.findViewById<TextView>(R.id.password).text = password
        screen.findViewById<View>(R.id.btnlogin).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for [from] to start an activity and brings it up, as the system would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        var intent: Intent? = null
        waitUntil { intent = shadowOf(from).nextStartedActivity; intent != null }
        check(intent!!.component!!.className == type.name) { "started " + intent!!.component!!.className }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Points the request URL [url] at a loopback server that answers [body] once [gate] is open, runs [block], then puts
     * the URL back: a gateway's error page, an odd record, or a reply that comes late.
     */
    fun <T> answering(url: KMutableProperty0<String>, body: String, gate: CountDownLatch = CountDownLatch(0), block: () -> T): T {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { x ->
            gate.await()
            val bytes = body.toByteArray()
            x.sendResponseHeaders(200, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
        server.start()
        val old = url.get()
        url.set("http://127.0.0.1:${server.address.port}/")
        try {
            return block()
        } finally {
            url.set(old)
            gate.countDown()
            server.stop(0)
        }
    }

    /** An error page, as a gateway in front of the server sends it. */
    const val ERROR_PAGE = "<html><body>502 Bad Gateway</body></html>"

    /** Sends a request with [send], leaves the screen with [leave] before the reply comes, then lets the reply arrive. */
    fun leaveBeforeTheReply(url: KMutableProperty0<String>, send: () -> Unit, leave: () -> Unit) {
        val gate = CountDownLatch(1)
        answering(url, """{"M-Service":"Done"}""", gate) {
            send()
            leave()
            gate.countDown()
            val end = System.currentTimeMillis() + 1500
            waitUntil { System.currentTimeMillis() > end }
        }
    }

    /** Every text a view tree shows, in order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
