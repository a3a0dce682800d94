/*
 * Runs a chat screen where each sent text is added to the list as the user's message. The text is
 * answered at once by one of two bot responders, chosen by the saved language, and the reply is
 * added as the bot's message. The saved language also sets the resource locale before the layout
 * is inflated. Two reply constants open a browser page as well as showing the reply.
 */
package ke.co.kramservice.chat.ui

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ke.co.kramservice.R
import ke.co.kramservice.chat.data.Message
import ke.co.kramservice.chat.utils.BotResponse
import ke.co.kramservice.chat.utils.BotResponseSw
import ke.co.kramservice.chat.utils.Constants
import ke.co.kramservice.chat.utils.Time
import java.util.Locale

/**
 * The tax help chat: each message gets a reply from the English or the Kiswahili bot, by the
 * language saved in "Settings".
 */
class ChatKRA : AppCompatActivity() {

    /**
     * Holds the whole conversation; each non-empty send appends two items, the user's message
     * first and then the reply.
     */
    private val adapter = MessagingAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // apply the saved language before building the UI
        val language = getSharedPreferences("Settings", MODE_PRIVATE).getString("My_Lang", "")
        if (language != null) {
            val config = Configuration()
            config.locale = Locale(language)
            // This runs before setContentView, so the inflated layout takes its strings from the
            // chosen locale.
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        }
        setContentView(R.layout.activity_chat_kra)

        val rvMessages = findViewById<RecyclerView>(R.id.rv_messages)
        val etMessage = findViewById<EditText>(R.id.et_message)
        rvMessages.adapter = adapter
        rvMessages.layoutManager = LinearLayoutManager(this)

        findViewById<Button>(R.id.btn_send).setOnClickListener {
            val message = etMessage.text.toString()
            // Empty text sends nothing. Whitespace-only text is not equal to "" and still gets a
            // reply.
            if (message != "") {
                adapter.insertMessage(Message(message, Constants.SEND_ID, Time.timeStamp()))
                etMessage.setText("")

                // Only the exact value "sw" picks the Kiswahili responder; every other value falls
                // back to English. The language is read once in onCreate, so a change takes effect
                // only when the activity is created again.
                val response = if (language == "sw") {
                    BotResponseSw.basicResponses(message)
                } else {
                    BotResponse.basicResponses(message)
                }
                adapter.insertMessage(Message(response, Constants.RECEIVE_ID, Time.timeStamp()))
                // This runs after both inserts, so the reply is what scrolls into view.
                rvMessages.scrollToPosition(adapter.itemCount - 1)

                when (response) {
                    Constants.OPEN_GOOGLE -> {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com")))
                    }
                    // search for what follows "mservice" in the message
                    Constants.OPEN_SEARCH -> {
                        // Example: "Search MService tax rates" becomes "tax rates". If "mservice"
                        // is absent, substringAfter returns the whole lower-cased message.
                        val searchTerm = message.lowercase(Locale.getDefault()).substringAfter("mservice").trim()
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/search?q=" + Uri.encode(searchTerm))))
                    }
                }
            }
        }
    }
}
