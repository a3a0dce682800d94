package ke.co.kramservice

import ke.co.kramservice.settings.login_ishara
import ke.co.kramservice.settings.login_pin
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun server() = AppDriver.server()

    @Test
    fun loginOpensHomeWithTheSession() {
        val home = AppDriver.login()
        assertEquals("A000000001K", login_pin)
        assertTrue(login_ishara.isNotEmpty())
        assertEquals(R.id.nav_home, home.findNavController(R.id.nav_host_fragment).currentDestination!!.id)
    }
}
