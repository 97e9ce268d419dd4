/*
 * Holds the chat helpers the repositories share. ChatDatastore keeps the current conversation id
 * in private preferences, UserRepository stores and loads users through UserDao, and
 * ChatEventMapper converts between the API models and Room rows. ChatApiClient reads chatId from
 * ChatDatastore on each request, so the stored id picks the chat those calls target.
 */
package com.melvinia.beacon.chat.repository

import android.content.Context
import com.melvinia.beacon.core.data.util.read
import com.melvinia.beacon.internal.data.local.db.AttachmentDB
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDB
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDB
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.local.db.UserDao
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import java.util.Date

internal class ChatDatastore(context: Context) {

    private val prefs = context.getSharedPreferences("com.melvinia.beacon.prefs.chat", Context.MODE_PRIVATE)

    /**
     * Reads return an empty string until an id is stored. apply writes to disk later, but the
     * in-memory value changes at once.
     */
    var conversationId: String
        get() = prefs.read(CONVERSATION_ID)
        set(value) = prefs.edit().putString(CONVERSATION_ID, value).apply()

    /**
     * Same value as conversationId; ChatApiClient uses it as the chat path segment.
     */
    fun chatId() = conversationId

    private companion object {
        const val CONVERSATION_ID = "com.melvinia.beacon.CHAT_CONVERSATION_ID"
    }
}

internal class UserRepository(private val dao: UserDao) {

    suspend fun saveUser(user: UserApi) {
        // A user without an id is skipped, since id is the users table's primary key.
        val id = user.id ?: return
        dao.upsert(UserDB(id.toLong(), user.name, user.photo, user.type))
    }

    /**
     * Throws IllegalStateException when no row exists, instead of returning null.
     */
    suspend fun getUser(id: Long): UserDB = dao.getUser(id) ?: error("No user $id")
}

internal class ChatEventMapper {

    /**
     * The customer must carry an id or the !! throws; a missing agent or agent id is stored as
     * null.
     */
    fun toChatEnvelopeDB(envelope: ChatEnvelopeApi) =
        ChatEnvelopeDB(envelope.id, envelope.customer.id!!.toLong(), envelope.agent?.id?.toLong())

    fun toUserApi(user: UserDB, isAgent: Boolean) =
        UserApi(user.id.toInt(), user.name, user.photo, if (isAgent) UserApi.AGENT else user.type)

    fun toChatEventDB(event: ChatEventApi, status: ChatEventStatus) =
        ChatEventDB(event.id, event.author?.id?.toLong(), event.type, event.body, status, event.createdAt.time)

    /**
     * Empty attachment or media lists become null, matching the API model's absent lists. The
     * author keeps its stored type because isAgent is false.
     */
    fun toChatEventApi(event: ChatEventDao.EventFull) = with(event.event) {
        ChatEventApi(
            id, type, event.author?.let { toUserApi(it, false) }, body, Date(createdAt),
            event.attachments.map { ChatAttachmentApi(it.id, it.filename, it.mimeType, it.url, it.localUri) }.ifEmpty { null },
            event.unfurledMedia.map { UnfurledMediaApi(it.url, it.title) }.ifEmpty { null }
        )
    }

    fun toAttachmentDB(eventId: String, attachment: ChatAttachmentApi) = with(attachment) {
        AttachmentDB(id, eventId, filename, mimeType, url, localUri)
    }

    fun toUnfurledMediaDB(eventId: String, media: UnfurledMediaApi) = UnfurledMediaDB(eventId, media.url, media.title)
}
