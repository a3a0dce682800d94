package ke.co.kramservice

import ke.co.kramservice.settings.Agreement
import ke.co.kramservice.settings.DatabaseHandler
import ke.co.kramservice.settings.splash
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun server() = AppDriver.server()

    @Test
    fun splashLoadsTheLocationListsThenOpensTheTerms() {
        val start = Robolectric.buildActivity(splash::class.java).setup().get()
        AppDriver.next(start, Agreement::class.java)
        val db = DatabaseHandler(start)
        assertTrue(db.getAllCounties().contains("Nairobi"))
        assertTrue(db.getCountyConstituencies().contains("Westlands"))
        assertTrue(db.getConstituencyWards().contains("Parklands"))
    }
}
