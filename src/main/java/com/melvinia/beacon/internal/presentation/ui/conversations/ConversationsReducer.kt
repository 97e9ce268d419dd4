/*
 * Loads conversation previews for the conversations screen. dispatch ignores which action arrives
 * and hands load a block that fetches the previews. An empty list becomes the Empty state rather
 * than Loaded with nothing in it.
 */
package com.melvinia.beacon.internal.presentation.ui.conversations

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.conversation.ConversationService
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState

internal object LoadConversationsAction : ViewAction

internal sealed class ConversationsState : ViewState {
    data class Loaded(val conversations: List<ConversationPreviewApi>) : ConversationsState()
    object Empty : ConversationsState()
}

internal class ConversationsReducer(
    private val service: ConversationService,
    private val datastore: BeaconDatastore
) : BaseBeaconViewStateReducer() {

    override fun dispatch(action: ViewAction, state: ViewState) = load(datastore) {
        service.conversations().let { if (it.isEmpty()) ConversationsState.Empty else ConversationsState.Loaded(it) }
    }
}
