/*
 * One-off signals from the conversation reducer to its screen. PageLoadingStarted and
 * PageLoadingStopped bracket a page request; the others carry text to show, an article id or a
 * downloaded file.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import java.io.File

internal sealed class ConversationEvent : ViewEvent {
    object PageLoadingStarted : ConversationEvent()
    object PageLoadingStopped : ConversationEvent()

    data class ShowMessage(val value: String) : ConversationEvent()

    data class ShowAlert(val value: String) : ConversationEvent()
    data class OpenArticle(val articleId: String) : ConversationEvent()
    data class OpenAttachment(val file: File) : ConversationEvent()
}
