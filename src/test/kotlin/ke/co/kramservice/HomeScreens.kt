/*
 * Base for tests of the logged-in screens: a subclass assigns `home`, usually from
 * `AppDriver.login()`, and then uses these helpers. Each helper reads the fragment currently shown
 * by the nav host, so it follows navigation without keeping a fragment reference.
 */
package ke.co.kramservice

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import ke.co.kramservice.settings.MainActivity
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the tests of the logged-in screens share: the home they drive and its current screen. */
abstract class HomeScreens {

    @Before
    fun server() = AppDriver.server()

    /**
     * Any helper used before this is assigned throws.
     */
    lateinit var home: MainActivity

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
    fun screen(): Fragment =
        (home.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.fragments[0]
    /**
     * Ids are looked up in the current screen's view, not the activity, so an id used on several
     * screens resolves to the one displayed.
     */
    fun <T : View> view(id: Int): T = screen().requireView().findViewById(id)
    fun text(id: Int) = view<TextView>(id).text.toString()
    /**
     * Idles after the tap so main-thread work started by the click has run before the caller
     * checks.
     */
    fun click(id: Int) = view<View>(id).performClick().also { idle() }
    fun type(id: Int, s: String) = view<TextView>(id).setText(s)
    fun at() = home.findNavController(R.id.nav_host_fragment).currentDestination!!.id
    /**
     * This is the latest dialog of the whole run, which may belong to an earlier screen.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()
    fun message(d: Dialog?) = d!!.findViewById<TextView>(android.R.id.message).text.toString()
}
