/*
 * Wraps a block as a click listener that ignores taps arriving within 1000 ms of the last accepted
 * tap.
 */
package ke.co.kramservice.customs

import android.os.SystemClock
import android.view.View

class OnSingleClickListener(private val block: () -> Unit) : View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(view: View) {
        // Dropped taps do not move lastClickTime: with a tap accepted at 5000, one at 5800 gives
        // 800 and is dropped, one at 6100 gives 1100 and runs the block.
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return
        }
        lastClickTime = SystemClock.elapsedRealtime()
        block()


    }
}
