/*
 * Shows chat messages in a RecyclerView with one row per entry in messagesList. Each row has a
 * sent text view and a bot text view, and binding makes exactly one of them visible based on the
 * message id. insertMessage appends a message and notifies for the new last position, and tapping
 * a row removes that message. Because messagesList is public and mutable, any direct change to it
 * needs a matching notify call.
 */
package ke.co.kramservice.chat.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ke.co.kramservice.R
import ke.co.kramservice.chat.data.Message

import kotlinx.android.synthetic.main.message_item.view.*

class MessagingAdapter() : RecyclerView.Adapter<MessagingAdapter.MessageViewHolder>() {

    // List order is display order, and getItemCount and binding both read this list.
    var messagesList = mutableListOf<Message>()

    inner class MessageViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

        init {
            // Tapping a message removes it from the list; a row already being removed has no position
            itemView.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                // The entry is removed before notifying, so the item count already matches what
                // RecyclerView expects once it is told about the removal.
                messagesList.removeAt(adapterPosition)
                notifyItemRemoved(adapterPosition)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        return MessageViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.message_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return messagesList.size
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        val currentMessage = messagesList[position]
        // An id other than these two matches no branch, so a recycled row keeps the text and
        // visibility from its previous binding.
        when(currentMessage.id) {
            "SEND_ID" -> {
                holder.itemView.tv_message.apply {
                    text = currentMessage.message
                    visibility = View.VISIBLE
                }
                // The opposite view is hidden explicitly because recycled holders may still show
                // it from an earlier bot message.
                holder.itemView.tv_bot_message.visibility = View.GONE
            }
            "RECEIVE_ID" ->  {
                holder.itemView.tv_bot_message.apply {
                    text = currentMessage.message
                    visibility = View.VISIBLE
                }
                holder.itemView.tv_message.visibility = View.GONE
            }
        }
    }

    fun insertMessage(message: Message) {
        this.messagesList.add(message)
        // The new item sits at the last index. For example, a list of 3 becomes 4 and position 3
        // is notified.
        notifyItemInserted(messagesList.size - 1)
    }
}
