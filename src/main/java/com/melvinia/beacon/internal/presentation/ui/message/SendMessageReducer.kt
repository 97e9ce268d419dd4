/*
 * Loads and sends the contact form. Any action other than Send fills the form from saved data.
 * Send checks the email, then the message, and only a valid form reaches the service. After
 * sending, the contact draft is cleared and the user is marked as having earlier conversations.
 */
package com.melvinia.beacon.internal.presentation.ui.message

import android.util.Patterns
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.data.remote.conversation.ConversationService
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationMapper
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal sealed class SendMessageAction : ViewAction {
    object Load : SendMessageAction()
    data class Send(val form: PreFilledForm) : SendMessageAction()
}

internal sealed class SendMessageState : ViewState {
    data class Form(val form: PreFilledForm) : SendMessageState()
    object InvalidEmail : SendMessageState()
    object EmptyMessage : SendMessageState()
    data class Sent(val conversationDetails: String) : SendMessageState()
}

internal class SendMessageReducer(
    private val service: ConversationService,
    private val datastore: BeaconDatastore,
    private val mapper: ConversationMapper,
    private val io: CoroutineDispatcher
) : BaseBeaconViewStateReducer() {

    override fun dispatch(action: ViewAction, state: ViewState) = load(datastore) {
        val form = (action as? SendMessageAction.Send)?.form
        when {
            form == null -> with(datastore) {
                // A pre-filled form equal to the all-empty default counts as absent, so the saved
                // contact draft is used instead.
                val saved = preFilledForm.takeIf { it != EMPTY_PREFILLED_FORM } ?: contactFormDraft
                // The stored email wins unless it is empty, and the stored name wins unless it is
                // null, so an empty stored name still replaces the form's name.
                SendMessageState.Form(saved.copy(email = email.ifEmpty { saved.email }, name = name ?: saved.name))
            }
            // The email is checked first, so a form with both a bad email and a blank message
            // reports InvalidEmail.
            !Patterns.EMAIL_ADDRESS.matcher(form.email).matches() -> SendMessageState.InvalidEmail
            form.message.isBlank() -> SendMessageState.EmptyMessage
            else -> {
                val conversation = service.send(form)
                withContext(io) {
                    datastore.clearContactFormDraft()
                    datastore.hasPreviousConversations = true
                }
                SendMessageState.Sent(mapper.details(conversation))
            }
        }
    }
}
