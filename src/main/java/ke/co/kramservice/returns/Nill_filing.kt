package ke.co.kramservice.returns

import java.util.Calendar

/**
 * Read once when this file's class is first loaded, so these values stay fixed for the process's
 * lifetime.
 */
val c: Calendar = Calendar.getInstance()

var mYear = c.get(Calendar.YEAR)

/**
 * Calendar.MONTH is zero-based (January is 0).
 */
var mMonth = c.get(Calendar.MONTH)

var mDay = c.get(Calendar.DAY_OF_MONTH)
