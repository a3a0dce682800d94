/*
 * Shows a fixed customs screen by inflating its layout unattached; the fragment container adds the
 * view, and the fragment holds no state or logic.
 */
package ke.co.kramservice.customs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ke.co.kramservice.R

class customsHsCode : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_customs_hs_code, container, false)
    }
}
