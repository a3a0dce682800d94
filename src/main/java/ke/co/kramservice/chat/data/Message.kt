/*
 * Holds one chat message's text, sender id and time string.
 */
package ke.co.kramservice.chat.data

data class Message(val message: String, val id: String, val time: String)
