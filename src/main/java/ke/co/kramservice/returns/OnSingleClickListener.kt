/*
 * Wraps a click action so that any tap arriving less than 1000 ms after the last accepted tap is
 * ignored, while accepted taps reset the timer and run the block.
 */
package ke.co.kramservice.returns

import android.os.SystemClock
import android.view.View

class OnSingleClickListener(private val block: () -> Unit) : View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(view: View) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
            return
        } else {
            lastClickTime = SystemClock.elapsedRealtime()
        }
        block()
    }
}
