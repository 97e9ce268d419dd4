/*
 * Adapter for a conversation's rows plus an optional details row at the end. Every row uses one
 * layout, filled according to the item's kind: message, load-more row or placeholder for hidden
 * messages. Tapping a placeholder removes it and hands its messages to paginationListener. Tapping
 * a link or an attachment calls the matching listener.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.domain.model.AttachmentApi
import com.melvinia.beacon.internal.presentation.common.UiColors
import com.melvinia.beacon.internal.presentation.common.UiStrings
import com.melvinia.beacon.ui.R
import java.text.DateFormat

internal class ConversationAdapter(
    private val messageId: String,
    private val attachmentClickListener: (AttachmentApi, String) -> Unit,
    private val paginationListener: (Int, List<ConversationItem>) -> Unit,
    private val strings: UiStrings,
    private val linkClickListener: (String, Boolean) -> Unit
) : RecyclerView.Adapter<ConversationAdapter.Row>() {

    class Row(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Holds only conversation rows. The details row is not in this list; it exists only while
     * details is not empty.
     */
    private val items = ArrayList<ConversationItem>()
    private var details = ""

    fun items() = items

    fun setDetails(details: String) {
        this.details = details
        notifyDataSetChanged()
    }

    fun submitList(list: List<ConversationItem>) {
        items.clear()
        addItems(list)
    }

    fun addItems(list: List<ConversationItem>) {
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Unlike submitList and addItems, announces only the inserted range, so the rows around it
     * keep their views. offset must lie within 0..items.size or addAll throws.
     */
    fun insertItems(offset: Int, list: List<ConversationItem>) {
        items.addAll(offset, list)
        notifyItemRangeInserted(offset, list.size)
    }

    fun clearItems() = submitList(emptyList())

    fun reset() {
        details = ""
        clearItems()
    }

    /**
     * With 4 items and non-empty details the count is 5, and position 4 binds the details row
     * because getOrNull gives null there.
     */
    override fun getItemCount() = items.size + if (details.isEmpty()) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.hs_beacon_item_conversation, parent, false))

    override fun onBindViewHolder(row: Row, position: Int) {
        val view = row.itemView
        val item = items.getOrNull(position)
        val attachments = view.findViewById<LinearLayout>(R.id.conversationItemAttachments)
        // Rows are recycled, so the previous item's attachment views and click listener are
        // cleared before binding.
        attachments.removeAllViews()
        view.setOnClickListener(null)
        view.findViewById<TextView>(R.id.conversationItemAuthor).text =
            item?.createdAt?.let { "${item.author} · ${DateFormat.getDateTimeInstance().format(it)}" }.orEmpty()
        view.findViewById<TextView>(R.id.conversationItemBody).apply {
            movementMethod = LinkMovementMethod.getInstance()
            text = when {
                item == null -> details
                item.loadMore -> strings.loadingMore()
                // Shows the count of hidden messages and makes the whole row clickable. The
                // position is read at tap time, not bind time, because inserts and removals shift
                // rows after binding.
                item.hidden.isNotEmpty() -> strings.earlierMessages(item.hidden.size)
                    .also { view.setOnClickListener { showHidden(row.adapterPosition) } }
                else -> withLinks(item.body)
            }
        }
        item?.attachments?.forEach { attachment ->
            attachments.addView(TextView(view.context).apply {
                text = attachment.filename
                setTextColor(UiColors(context).primaryColor())
                setOnClickListener { attachmentClickListener(attachment, messageId) }
            })
        }
    }

    /**
     * Removes the placeholder and reports the index it held together with its hidden messages, so
     * the listener knows where they stood.
     */
    private fun showHidden(position: Int) {
        val hidden = items.removeAt(position).hidden
        notifyItemRemoved(position)
        paginationListener(position, hidden)
    }

    private fun withLinks(text: String) = SpannableString(text).apply {
        Patterns.WEB_URL.toRegex().findAll(text).forEach { link ->
            val span = object : ClickableSpan() {
                // The second argument tells whether articleId finds an id in the URL.
                override fun onClick(widget: View) = linkClickListener(link.value, articleId(link.value) != null)
            }
            // range.last is inclusive while setSpan takes an exclusive end, hence the +1.
            setSpan(span, link.range.first, link.range.last + 1, 0)
        }
    }
}
