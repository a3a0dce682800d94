/*
 * Screen whose single button opens the ChatKRA activity for tax help.
 */
package ke.co.kramservice.learn

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import ke.co.kramservice.R
import ke.co.kramservice.chat.ui.ChatKRA

class learn : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_learn, container, false)
        root.findViewById<Button>(R.id.btn_chat).setOnClickListener {
            // activity is null when the fragment is detached, and in that case the tap starts
            // nothing. The Intent is built with the activity as its context and ChatKRA as its
            // target.
            activity?.let {activity ->
                activity.startActivity(Intent(activity, ChatKRA::class.java))

            }
        }
        return root
    }
}
