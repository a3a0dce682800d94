/*
 * Checks that the splash screen, started after AppDriver.server() has run, asks for the county,
 * sub-county and ward lists on its first start, stores them in the local database and opens
 * Agreement. It also checks that a second start makes no request at all. A JVM-wide proxy selector
 * records each requested path, and the original selector is put back afterwards.
 */
package ke.co.kramservice

import android.widget.TextView
import ke.co.kramservice.settings.Agreement
import ke.co.kramservice.settings.DatabaseHandler
import ke.co.kramservice.settings.splash
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun server() = AppDriver.server()

    @Test
    fun splashLoadsTheLocationListsOnceThenOpensTheTerms() {
        // Every connection the app opens asks the JVM's proxy selector first: it notes the paths asked for.
        val asked = mutableListOf<String>()
        val system = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            // Only the URI path is recorded, so the host and any query string play no part in the
            // comparisons below; NO_PROXY keeps each connection direct.
            override fun select(uri: URI): List<Proxy> = listOf(Proxy.NO_PROXY).also { asked.add(uri.path) }
            override fun connectFailed(uri: URI, sa: SocketAddress, e: IOException) {}
        })
        try {
            val first = Robolectric.buildActivity(splash::class.java).setup().get()
            AppDriver.next(first, Agreement::class.java)
            // The progress label must read as a percentage with no leading zero, such as 7% or
            // 100%; 0% fails.
            assertTrue(first.findViewById<TextView>(R.id.tv).text.matches(Regex("[1-9][0-9]*%")))
            // The comparison is made on a set, so a list requested twice still passes here, while
            // the second start below checks the exact list.
            assertEquals(setOf("/county", "/county/sub", "/county/ward"), asked.toSet())
            val db = DatabaseHandler(first)
            assertEquals(listOf("Nairobi", "Mombasa"), db.getAllCounties())
            assertEquals(listOf("Westlands", "Starehe", "Mvita"), db.getCountyConstituencies())
            assertEquals(listOf("Parklands", "Kangemi", "Nairobi Central", "Majengo"), db.getConstituencyWards())
            db.close()

            // The next start finds the tables filled: it asks the server nothing and moves on.
            asked.clear()
            AppDriver.next(Robolectric.buildActivity(splash::class.java).setup().get(), Agreement::class.java)
            assertEquals(emptyList<String>(), asked)
        } finally {
            // The selector is restored even when an assertion fails, because it is JVM-wide and
            // would otherwise go on recording in later tests.
            ProxySelector.setDefault(system)
        }
    }
}
