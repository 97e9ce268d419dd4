/*
 * Models email conversations from the server: previews, full conversations, threads with
 * attachments, pages of threads, and articles.
 */
package com.melvinia.beacon.internal.domain.model

import java.util.Date

internal data class ConversationPreviewApi(val id: String)

internal data class ConversationApi(val id: String, val number: Int, val subject: String, val status: String, val createdAt: Date)

internal data class AttachmentApi(val id: String, val filename: String, val url: String)

/**
 * Attachments default to an empty list, so a thread without any never holds null here.
 */
internal data class ThreadApi(
    val id: String,
    val author: String,
    val body: String,
    val createdAt: Date,
    val attachments: List<AttachmentApi> = emptyList()
)

/**
 * A page of a conversation's threads, newest first.
 */
internal data class ThreadsPageApi(val threads: List<ThreadApi>, val hasMorePages: Boolean)

internal data class ArticleApi(val id: String, val title: String, val body: String)
