/*
 * A conversation row that travels in a Parcel as one JSON string. writeToParcel encodes the whole
 * item with the shared codec, and CREATOR decodes it back. Hidden rows nested inside a placeholder
 * therefore travel with it.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.os.Parcel
import android.os.Parcelable
import com.melvinia.beacon.internal.domain.model.AttachmentApi
import com.melvinia.beacon.storage.JsonConverters
import java.util.Date

/**
 * A row of the conversation: a message, the messages held back behind one row ([hidden]), or
 * the row shown while more pages may come ([loadMore]).
 */
internal data class ConversationItem(
    val id: String,
    val author: String = "",
    val body: String = "",
    val createdAt: Date? = null,
    val attachments: List<AttachmentApi> = emptyList(),
    val hidden: List<ConversationItem> = emptyList(),
    val loadMore: Boolean = false
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(codec.toJson(this))

    companion object {
        private val codec = JsonConverters.adapter(ConversationItem::class.java)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ConversationItem> {
            // Throws if the Parcel holds no string or the codec returns null, so it must read
            // exactly what writeToParcel wrote.
            override fun createFromParcel(source: Parcel) = codec.fromJson(source.readString()!!)!!
            override fun newArray(size: Int) = arrayOfNulls<ConversationItem>(size)
        }
    }
}
