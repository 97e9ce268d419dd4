/*
 * Keeps local chat storage in step with the chat API. Events from the server or composed locally
 * are written through upsertEvent, which stores the author, the event row and, for non-typing
 * events, its attachments and unfurled media, bumping the event's last-modified time after each
 * child write. Sending goes through sendChatEvent, which either posts a plain message or uploads
 * the first attachment and swaps the local event for the server's copy. The stored status tracks
 * progress: SENT on success and FAILED on any error.
 */
package com.melvinia.beacon.chat.repository

import androidx.lifecycle.LiveData
import com.melvinia.beacon.internal.data.extensions.distinct
import com.melvinia.beacon.internal.data.local.db.AttachmentDao
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.UnfurledMediaDao
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import timber.log.Timber

internal class ChatSyncRepository(
    private val apiClient: ChatApiClient,
    private val datastore: ChatDatastore,
    private val eventDao: ChatEventDao,
    private val attachmentDao: AttachmentDao,
    private val unfurledMediaDao: UnfurledMediaDao,
    private val userRepository: UserRepository,
    private val mapper: ChatEventMapper
) {
    fun observeChatEvents(): LiveData<List<ChatEventDao.EventFull>> =
        eventDao.observeChatEventsWithAuthor().distinct

    suspend fun countNonHelpbotMessages() = eventDao.countSendOrReceivedMessagesNotFromHelpbot()

    suspend fun deleteAllEvents() {
        eventDao.deleteAllRows()
    }

    suspend fun fetchChatEvents() = apiClient.getChatEvents()

    suspend fun updateLastModified(eventId: String) {
        eventDao.updateLastModified(eventId)
    }

    suspend fun sendEvent(event: ChatEventApi, status: ChatEventStatus) {
        upsertEvent(event, status)
        // Only TO_UPLOAD and FAILED statuses trigger a network send; RECEIVED, SENT and other
        // statuses are only stored. Send errors propagate to the caller after the row is marked
        // FAILED.
        if (status.isRetryable()) sendChatEvent(event)
    }

    suspend fun deleteEvent(eventId: String) {
        eventDao.deleteEvent(eventId)
    }

    suspend fun receiveEvent(id: String) {
        val event = apiClient.getChatEvent(id)
        upsertEvent(event, ChatEventStatus.RECEIVED)
    }

    suspend fun upsertEvent(
        event: ChatEventApi,
        status: ChatEventStatus
    ) {
        // The author, when present, is stored before the event row is inserted or replaced with
        // the given status.
        event.author?.let { userRepository.saveUser(it) }
        eventDao.upsert(mapper.toChatEventDB(event, status))

        // Typing events store only their row, with no attachment or unfurled-media writes and no
        // last-modified bump from those paths.
        if (!event.isTypingEvent) {
            event.uploadAttachments()
            event.saveUnfurledMedia()
        }
    }

    suspend fun updateAuthor(id: String, authorId: Long) = eventDao.updateAuthor(id, authorId)

    suspend fun reloadEvent(eventId: String) {
        // Rebuilds an API event from the stored row and its author so a previously stored message
        // can be sent again.
        val eventWithAuthor = eventDao.getEventWithAuthor(eventId)
        val event = mapper.toChatEventApi(eventWithAuthor)
        sendChatEvent(event)
    }

    suspend fun hasEvent(eventId: String): Boolean = eventDao.countWithId(eventId) > 0

    suspend fun loadWaitingChatEvents() = eventDao.loadChatEventsByStatus(ChatEventStatus.WAITING_CHAT_CREATION)

    /**
     * Only the first event with SUBJECT status is returned, or null when there is none.
     */
    suspend fun loadSubjectEvent() = eventDao.loadChatEventsByStatus(ChatEventStatus.SUBJECT).firstOrNull()

    suspend fun markAllRead() {
        apiClient.markAllRead()
    }

    suspend fun saveAttachments(
        attachments: List<ChatAttachmentApi>,
        eventId: String
    ) {
        // Attachments are inserted one by one, then last-modified is updated once; an empty list
        // still bumps last-modified.
        attachments.map { mapper.toAttachmentDB(eventId, it) }
            .forEach { attachmentDb ->
                attachmentDao.insertAttachment(attachmentDb)
            }
        updateLastModified(eventId)
    }

    private suspend fun ChatEventApi.uploadAttachments() {
        // A null or empty list saves nothing and leaves last-modified untouched.
        if (!attachments.isNullOrEmpty()) {
            attachments?.let {
                saveAttachments(
                    it,
                    id
                )
            }
        }
    }

    private fun ChatEventStatus.isRetryable(): Boolean {
        return when (this) {
            ChatEventStatus.TO_UPLOAD, ChatEventStatus.FAILED -> true
            else -> false
        }
    }

    private suspend fun ChatEventApi.saveUnfurledMedia() {
        unfurledMedia?.let {
            if (it.isNotEmpty()) {
                Timber.d("saving unfurledMedia contains ${it.size}")
                insertUnfurledMedia(it, id)
            }
        }
    }

    suspend fun saveEvent(
        chatEvent: ChatEventApi,
        status: ChatEventStatus,
        isTypingStatus: String
    ) {
        // Unlike upsertEvent, this updates the existing row's fields in place: createdAt becomes
        // updatedAt and isTypingStatus goes into data. The author and unfurled media are not
        // saved, but attachments are.
        mapper.toChatEventDB(chatEvent, status).let {
            eventDao.updateIsTypingEvent(
                eventId = it.id,
                body = it.body,
                updatedAt = it.createdAt,
                type = it.type,
                status = it.status,
                data = isTypingStatus
            )

            chatEvent.uploadAttachments()
        }
    }

    private suspend fun insertUnfurledMedia(
        unfurledMedia: List<UnfurledMediaApi>,
        eventId: String
    ) {
        unfurledMedia.map { mapper.toUnfurledMediaDB(eventId, it) }
            .forEach { unfurledMediaDb ->
                unfurledMediaDao.upsert(unfurledMediaDb)
            }
        updateLastModified(eventId)
    }

    // Any failure marks the event as FAILED before the error is rethrown.
    suspend fun sendChatEvent(event: ChatEventApi) {
        try {
            // Without attachments the body is posted and the row becomes SENT. Otherwise only the
            // first attachment is uploaded, and the body is not posted here.
            if (event.attachments.isNullOrEmpty()) {
                apiClient.sendMessage(datastore.chatId(), event.id, event.body)

                eventDao.updateStatus(event.id, ChatEventStatus.SENT)
            } else {
                uploadAttachment(eventId = event.id, attachment = event.attachments.first())
            }
        } catch (error: Throwable) {
            eventDao.updateStatus(event.id, ChatEventStatus.FAILED)
            throw error
        }
    }

    // Replaces the local event with the one returned by the upload and keeps the local file uri.
    private suspend fun uploadAttachment(eventId: String, attachment: ChatAttachmentApi) {
        val newEvent = apiClient.uploadAttachment(datastore.chatId(), attachment)

        // The old attachment and event rows are removed before the returned event is stored, so
        // the local and server copies never coexist.
        attachmentDao.delete(attachment.id)
        eventDao.deleteEvent(eventId)
        upsertEvent(newEvent, ChatEventStatus.SENT)

        // Skipped when the returned event has null attachments.
        newEvent.attachments?.first()?.apply {
            attachmentDao.updateLocalUri(id, attachment.localUri)
        }
    }
}
