/*
 * Returns the current clock time as 24-hour "HH:mm" text in the device's default time zone, for
 * example "14:05".
 */
package ke.co.kramservice.chat.utils

import java.sql.Date
import java.sql.Timestamp
import java.text.SimpleDateFormat

object Time {
    fun timeStamp(): String{

        val timestamp = Timestamp(System.currentTimeMillis())
        val sdf = SimpleDateFormat("HH:mm")
        val date = Date(timestamp.time)
    return sdf.format(date)
    }
}
