/*
 * Models the chat server's JSON: users, chat envelopes, attachments, link previews and events. It
 * also holds the event status kept in the database and the exception that wraps failed calls.
 */
package com.melvinia.beacon.internal.data.remote.chat

import java.util.Date

/**
 * id is nullable; UserRepository.saveUser skips users without one.
 */
internal data class UserApi(val id: Int?, val name: String? = null, val photo: String? = null, val type: String = CUSTOMER) {
    companion object {
        const val CUSTOMER = "customer"
        const val AGENT = "agent"
        const val HELPBOT = "helpbot"
    }
}

internal data class ChatEnvelopeApi(val id: String, val customer: UserApi, val agent: UserApi? = null)

internal data class ChatAttachmentApi(
    val id: String,
    val filename: String,
    val mimeType: String? = null,
    val url: String? = null,
    val localUri: String? = null
)

internal data class UnfurledMediaApi(val url: String, val title: String? = null)

/**
 * When no createdAt is passed, the event gets the time the object was built.
 */
internal data class ChatEventApi(
    val id: String,
    val type: String = MESSAGE,
    val author: UserApi? = null,
    val body: String? = null,
    val createdAt: Date = Date(),
    val attachments: List<ChatAttachmentApi>? = null,
    val unfurledMedia: List<UnfurledMediaApi>? = null
) {
    val isTypingEvent get() = type == TYPING

    companion object {
        const val MESSAGE = "message"
        const val TYPING = "typing"
    }
}

internal enum class ChatEventStatus { TO_UPLOAD, FAILED, SENT, RECEIVED, WAITING_CHAT_CREATION, SUBJECT }

/**
 * ChatApiClient wraps every failed request in this and keeps the original as the cause.
 */
internal class ChatApiException(cause: Throwable) : Exception(cause)
