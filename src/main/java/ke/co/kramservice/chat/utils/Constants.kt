/*
 * Holds shared string constants: reply texts equal to the bot's Google and search replies, and two
 * ID keys.
 */
package ke.co.kramservice.chat.utils

object Constants {
    const val OPEN_GOOGLE = "Opening Google..."
    const val OPEN_SEARCH = "Searching..."
    const val OPEN_WEBSITE = "Searching..."

    const val SEND_ID = "SEND_ID"
    const val RECEIVE_ID = "RECEIVE_ID"
}
