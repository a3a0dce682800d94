/*
 * Tests the Kiswahili/English choice. `choose` taps a screen's language label, clicks an item in
 * the dialog it shows, idles so the activity is recreated, and returns the controller's new
 * instance. Expected texts come from `inLanguage`, which resolves a string resource in a
 * configuration set to the given locale, so checks follow the resource files rather than fixed
 * translations. The last test reads the source strings.xml and requires each name to differ
 * between sw and en, except for a fixed set of names.
 */
package ke.co.kramservice

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import android.widget.TextView
import ke.co.kramservice.landing.forgot
import ke.co.kramservice.landing.landing
import ke.co.kramservice.landing.register
import ke.co.kramservice.newPin.alian
import ke.co.kramservice.newPin.kenyan
import ke.co.kramservice.settings.Agreement
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Locale

/** The Kiswahili/English choice: screens come back in the language chosen, and the server answers in it. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {

    @Before
    fun server() = AppDriver.server()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Copies the app's configuration, sets only the locale and resolves the string in that
     * context; the app's own locale is left alone.
     */
    private fun inLanguage(lang: String, id: Int) = app.createConfigurationContext(
        Configuration(app.resources.configuration).apply { setLocale(Locale(lang)) }).getString(id)

    /** Picks a language from the screen's own dialog (0 Kiswahili, 1 English) and returns the recreated screen. */
    private fun choose(c: ActivityController<out Activity>, item: Int): Activity {
        c.get().findViewById<View>(R.id.txtlang).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        shadowOf(Looper.getMainLooper()).idle()
        // The controller holds the recreated activity after idling, so `c.get()` returns the new
        // instance, not the one tapped.
        return c.get()
    }

    private fun label(a: Activity) = a.findViewById<TextView>(R.id.txtlang).text.toString()

    @Test
    fun kiswahiliChosenOnTheTermsScreenStaysForLandingAndTheServer() {
        val terms = choose(Robolectric.buildActivity(Agreement::class.java).setup(), 0)
        assertEquals(inLanguage("sw", R.string.Continue), terms.findViewById<TextView>(R.id.btn_continue).text.toString())
        // The terms switch must be on before Continue starts landing.
        terms.findViewById<View>(R.id.swt_terms).performClick()
        terms.findViewById<View>(R.id.btn_continue).performClick()
        val l = AppDriver.next(terms, landing::class.java)
        assertEquals(inLanguage("sw", R.string.login), l.findViewById<TextView>(R.id.btnlogin).text.toString())
        // An unregistered PIN, so the server's refusal arrives as text in the chosen language.
        l.findViewById<TextView>(R.id.username).text = "A999999999Z"
        l.findViewById<TextView>(R.id.password).text = "Any@1234"
        l.findViewById<View>(R.id.btnlogin).performClick()
        AppDriver.waitUntil { l.findViewById<TextView>(R.id.txtmessage).text.contains("haijasajiliwa") }
    }

    @Test
    fun eachScreenSwitchesLanguageByItsOwnDialog() {
        for (type in listOf(landing::class.java, forgot::class.java, register::class.java, kenyan::class.java, alian::class.java)) {
            val c = Robolectric.buildActivity(type).setup()
            // The screen's class name is the failure message; Kiswahili is chosen first, then
            // English on the same controller.
            assertEquals(type.simpleName, inLanguage("sw", R.string.chooseLanguage), label(choose(c, 0)))
            assertEquals(type.simpleName, inLanguage("en", R.string.chooseLanguage), label(choose(c, 1)))
        }
    }

    @Test
    fun everyStringHasItsKiswahiliAndTheTitleStaysMService() {
        // Names whose text is rightly the same in both languages.
        val same = setOf("app_name", "mserviceTitle", "pin", "pin_details", "prn", "PRN", "tel", "empty") // the same word in both
        // The path is relative to the working directory, so the test reads the module's
        // strings.xml only when run from the module directory.
        val names = Regex("<string name=\"(\\w+)\"").findAll(File("src/main/res/values/strings.xml").readText()).map { it.groupValues[1] }
        val untranslated = names.filter { name ->
            val id = app.resources.getIdentifier(name, "string", app.packageName)
            // A name counts as untranslated when its Kiswahili and English resolve to the same
            // text.
            name !in same && inLanguage("sw", id) == inLanguage("en", id)
        }
        assertEquals(emptyList<String>(), untranslated.toList())
        assertEquals(listOf("M-Service", "M-Service"), listOf("sw", "en").map { inLanguage(it, R.string.mserviceTitle) })
    }
}
