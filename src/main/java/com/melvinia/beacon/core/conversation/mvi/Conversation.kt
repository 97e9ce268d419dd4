/*
 * Defines the conversation screen's MVI messages: the actions the view sends and the states it
 * renders.
 */
package com.melvinia.beacon.core.conversation.mvi

import com.melvinia.beacon.core.conversation.model.ConversationViewState
import com.melvinia.beacon.internal.domain.model.AttachmentApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

internal sealed class ConversationAction : ViewAction {
    data class LoadConversationAction(val id: String) : ConversationAction()
    data class LoadPageAction(val id: String, val page: Int) : ConversationAction()
    data class AddAttachmentAction(val messageId: String, val attachment: AttachmentApi) : ConversationAction()
    data class OpenArticleAction(val link: String) : ConversationAction()
    data class OpenLinkAction(val link: String, val linkToArticle: Boolean) : ConversationAction()

    /**
     * Has no payload, so it is one shared object rather than a data class.
     */
    object ItemsAppended : ConversationAction()
}

internal sealed class ConversationState : ViewState {
    /**
     * Carries a full screen snapshot, whereas PageLoaded carries only one page's rows and whether
     * more follow.
     */
    data class ItemsLoaded(val viewState: ConversationViewState) : ConversationState()
    data class PageLoaded(val items: List<ConversationItem>, val hasMorePages: Boolean) : ConversationState()
    /**
     * Holds the Throwable as it is; DataView.showError shows its message and offers a retry.
     */
    data class LoadError(val error: Throwable) : ConversationState()
}
