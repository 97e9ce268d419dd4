/*
 * Drives the SDK's view models through their dispatcher interface, using a fake screen that
 * records every state and event it is sent. Each view model is fetched from Koin by name and bound
 * to that screen. state() dispatches an action, waits until the latest recorded state is no longer
 * Loading, and returns it, so the assertions compare whole state objects. Tests seed the server
 * and the BeaconDatastore before dispatching, because the results depend on both.
 */
package com.melvinia.beacon

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.AddAttachmentAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadConversationAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenArticleAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenLinkAction
import com.melvinia.beacon.internal.core.model.BeaconApi
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.domain.model.AttachmentApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.EmptyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewStateObserver
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.OpenArticle
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.ShowAlert
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.ShowMessage
import com.melvinia.beacon.internal.presentation.ui.conversations.ConversationsState
import com.melvinia.beacon.internal.presentation.ui.conversations.LoadConversationsAction
import com.melvinia.beacon.internal.presentation.ui.home.HomeState
import com.melvinia.beacon.internal.presentation.ui.home.LoadHomeAction
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Load
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageAction.Send
import com.melvinia.beacon.internal.presentation.ui.message.SendMessageState
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewModelsTest : SdkTest() {

    /**
     * JUnit creates a new instance per test, so recorded states and events never carry over
     * between tests.
     */
    private val screen = Screen()
    /**
     * A getter, so each use reads the datastore from the Koin context started for the current
     * test.
     */
    private val datastore get() = get<BeaconDatastore>()

    /**
     * The lifecycle is RESUMED from creation, a state in which lifecycle-aware bindings count as
     * active, so the screen receives states without being driven through the lifecycle.
     */
    private class Screen : LifecycleOwner, ViewStateObserver {
        private val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        val states = mutableListOf<ViewState>()
        val events = mutableListOf<ViewEvent>()
        override fun getLifecycle(): Lifecycle = lifecycle
        override fun onState(state: ViewState) { states += state }
        override fun onEvent(event: ViewEvent) { events += event }
    }

    /**
     * Each call fetches the named dispatcher from Koin and binds this test's screen to it.
     */
    private fun viewModel(name: String) = get<ActionDispatcher>(name).also { it.bind(screen) }

    /**
     * All states, including Loading, stay recorded, but only the last one is returned. A Loading
     * state followed by a result therefore yields the result.
     */
    private fun state(name: String, action: ViewAction): ViewState {
        viewModel(name).dispatch(action)
        settle { screen.states.last() != ViewState.Loading }
        return screen.states.last()
    }

    private fun conversations() = state("conversations", LoadConversationsAction)

    @Test
    fun theScreenGetsStatesAndEachEventOnceAndTheEmptyViewModelNothing() {
        val viewModel = viewModel("conversation")
        viewModel.dispatch(OpenArticleAction("https://docs.example.com/article/42-refunds"))
        // A docs article link becomes a one-time OpenArticle event carrying the leading number of
        // the article path segment (42). Meanwhile the states hold only Idle.
        assertEquals(listOf(ViewState.Idle) to listOf(OpenArticle("42")), screen.states to screen.events)

        // A second screen bound to the same view model gets the current Idle state but not the
        // earlier event, because events are delivered once.
        val recreated = Screen()
        viewModel.bind(recreated)
        assertEquals(listOf(ViewState.Idle) to emptyList<ViewEvent>(), recreated.states to recreated.events)

        // A link outside the docs site, dispatched with false, comes back as a ShowMessage
        // carrying the URL. The first screen still receives it.
        viewModel.dispatch(OpenLinkAction("https://example.com/article/7", false))
        assertEquals(ShowMessage("https://example.com/article/7"), screen.events.last())

        val empty = Screen()
        // EmptyViewModel records nothing on either bind or dispatch.
        EmptyViewModel().apply { bind(empty) }.dispatch(OpenArticleAction("https://docs.example.com/article/42"))
        assertTrue(empty.states.isEmpty() && empty.events.isEmpty())
    }

    @Test
    fun anAttachmentThatCannotBeDownloadedGivesAnAlert() {
        // The file URL points at an id the server cannot serve, so the download fails and the
        // screen gets an alert named after the file.
        viewModel("conversation").dispatch(AddAttachmentAction("m", AttachmentApi("9", "gone.txt", server.baseUrl + "files/9")))
        settle { screen.events.lastOrNull() == ShowAlert("gone.txt") }
    }

    @Test
    fun previousConversationsAreListedAndNoneAndAFailureAreTheirOwnStates() {
        // The same action produces three outcomes: Empty before any conversation exists, Loaded
        // with one preview after the server starts one, and an ExceptionFailure state, rather than
        // a thrown exception, once the server is closed.
        assertEquals(ConversationsState.Empty, conversations())
        val id = server.startConversation("Order 1")
        assertEquals(ConversationsState.Loaded(listOf(ConversationPreviewApi(id))), conversations())
        server.close()
        assertTrue(conversations() is ViewState.ExceptionFailure)
    }

    @Test
    fun homeShowsTheFetchedConfigWithTheAppsOverrides() {
        val agents = listOf(BeaconAgent(7, "Ann"))
        // The server's config enables chat, but the override set below turns it off. So
        // HomeState's third flag is false, while the other fields come from the server config and
        // the stored suggestions.
        server.beacons["beacon-1"] = BeaconApi(BeaconConfigApi("Acme", true, true, MessagingConfigApi(chatEnabled = true)), agents)
        datastore.suggestionArticles = listOf(SuggestedArticle("42", "Refunds"))
        datastore.setOverrideChatEnabled(false)
        assertEquals(HomeState(true, true, false, "Acme", agents, datastore.suggestionArticles), state("home", LoadHomeAction))
    }

    @Test
    fun aValidMessageBecomesAConversationAndAnInvalidOneIsNotSent() {
        datastore.login("ann@example.com", "Ann")
        datastore.contactFormDraft = PreFilledForm(subject = "Lamp", message = "Where is it?")
        val form = PreFilledForm("Ann", "ann@example.com", "Lamp", "Where is it?")
        // Load builds the form from the logged-in name and email plus the subject and message of
        // the saved draft.
        assertEquals(SendMessageState.Form(form), state("sendMessage", Load))
        // A malformed email or a blank message returns a validation state, and the conversations
        // check below confirms that nothing reached the server.
        assertEquals(SendMessageState.InvalidEmail, state("sendMessage", Send(form.copy(email = "ann"))))
        assertEquals(SendMessageState.EmptyMessage, state("sendMessage", Send(form.copy(message = " "))))
        assertEquals(ConversationsState.Empty, conversations())

        assertTrue(state("sendMessage", Send(form)) is SendMessageState.Sent)
        // A successful send resets the draft to an empty form and records that previous
        // conversations exist.
        assertEquals(PreFilledForm() to true, datastore.contactFormDraft to datastore.hasPreviousConversations)
        val sent = (conversations() as ConversationsState.Loaded).conversations.single()
        assertEquals("Where is it?", server.threads(sent.id).single().body)
    }

    @Test
    fun eachGivesSDKInitExceptionBeforeTheSdksStart() {
        datastore.clear() // no beacon id stored, as before Beacon.init
        val actions = mapOf("conversation" to LoadConversationAction("1"), "conversations" to LoadConversationsAction,
            "home" to LoadHomeAction, "sendMessage" to Load)
        // dispatch throws SDKInitException on the calling thread rather than posting a failure
        // state, so assertThrows can catch it for every view model.
        for ((name, action) in actions) {
            val viewModel = viewModel(name)
            assertThrows(SDKInitException::class.java) { viewModel.dispatch(action) }
        }
    }
}
