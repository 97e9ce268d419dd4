/*
 * Runs the whole conversation flow once and prints what a user would see. The server is given a
 * conversation with two threads, one of which carries a link and an attachment, and
 * ConversationActivity is then built for that conversation id. Once the title appears, each
 * rendered row is printed as its non-empty author and body joined by a bar, followed by each
 * attachment's label in brackets, and finally the reply button's text.
 */
package com.melvinia.beacon

import android.view.ViewGroup
import android.widget.TextView
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.conversationOpenReplyButton
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.conversationTitle
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.recyclerView
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The README's example of the SDK; SdkTest starts the stand-in server and Beacon.init.
 */
class SdkExample : SdkTest() {

    @Test
    fun run() {
        val id = server.startConversation("Where is my order?")
        server.addThread(id, "Ann", "I ordered a lamp last week. Where is it?")
        server.addThread(id, "Bob", "It ships today: https://docs.example.com/article/7-shipping", "label.pdf" to "%PDF".toByteArray())

        val screen = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.createIntent(app, id)).setup().get()
        // Rows are read only after the title is filled, which is the signal used here for a
        // finished load.
        settle { screen.conversationTitle.text.isNotEmpty() }
        println("title: ${screen.conversationTitle.text}")
        // childCount covers only the rows the RecyclerView has laid out, so a long conversation
        // prints just those rows.
        for (i in 0 until screen.recyclerView.childCount) {
            val row = screen.recyclerView.getChildAt(i)
            val attachments = row.findViewById<ViewGroup>(R.id.conversationItemAttachments)!!
            println("row: " + listOf(R.id.conversationItemAuthor, R.id.conversationItemBody)
                .map { row.findViewById<TextView>(it)!!.text }.filter { it.isNotEmpty() }.joinToString(" | ") +
                (0 until attachments.childCount).joinToString("") { " [${(attachments.getChildAt(it) as TextView).text}]" })
        }
        println("button: ${screen.conversationOpenReplyButton.text}")
    }
}
