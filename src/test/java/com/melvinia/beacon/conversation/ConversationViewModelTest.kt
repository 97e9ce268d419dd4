package com.melvinia.beacon.conversation

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.SDKInitException
import com.melvinia.beacon.SdkTest
import com.melvinia.beacon.beaconModule
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.AddAttachmentAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadConversationAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadPageAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenArticleAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenLinkAction
import com.melvinia.beacon.core.conversation.mvi.ConversationState
import com.melvinia.beacon.draft.DraftDatastore
import com.melvinia.beacon.internal.domain.model.AttachmentApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.EmptyViewModel
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewStateObserver
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.OpenArticle
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.PageLoadingStarted
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.PageLoadingStopped
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.ShowAlert
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationEvent.ShowMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

class ConversationViewModelTest : SdkTest() {

    private val screen = Screen()

    /** What a screen is given. */
    private class Screen : LifecycleOwner, ViewStateObserver {
        private val lifecycle = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        val states = mutableListOf<ViewState>()
        val events = mutableListOf<ViewEvent>()
        override fun getLifecycle(): Lifecycle = lifecycle
        override fun onState(state: ViewState) { states += state }
        override fun onEvent(event: ViewEvent) { events += event }
    }

    private fun viewModel() = get<ActionDispatcher>("conversation").also { it.bind(screen) }

    @Test
    fun theScreenGetsStatesAndEachEventOnceAndTheEmptyViewModelNothing() {
        val viewModel = viewModel()
        viewModel.dispatch(OpenArticleAction("https://docs.example.com/article/42-refunds"))
        assertEquals(listOf(ViewState.Idle) to listOf(OpenArticle("42")), screen.states to screen.events)

        val recreated = Screen()
        viewModel.bind(recreated)
        assertEquals(listOf(ViewState.Idle) to emptyList<ViewEvent>(), recreated.states to recreated.events)

        viewModel.dispatch(OpenLinkAction("https://example.com/article/7", false))
        assertEquals(ShowMessage("https://example.com/article/7"), screen.events.last())

        val empty = Screen()
        EmptyViewModel().apply { bind(empty) }.dispatch(OpenArticleAction("https://docs.example.com/article/42"))
        assertTrue(empty.states.isEmpty() && empty.events.isEmpty())
    }

    @Test
    fun theConversationAndItsPagesAreLoaded() {
        val id = server.startConversation("Order 1")
        repeat(7) { server.addThread(id, "Ann", "Message $it") }
        val viewModel = viewModel()
        get<DraftDatastore>().saveDraft(id, "Thanks")

        viewModel.dispatch(LoadConversationAction(id))
        settle { screen.states.last() is ConversationState.ItemsLoaded }
        val loaded = (screen.states.last() as ConversationState.ItemsLoaded).viewState
        assertEquals(ViewState.Loading, screen.states[1])
        assertEquals(listOf("Order 1", true, true), listOf(loaded.title, loaded.hasMorePages, loaded.hasDraft))
        assertTrue(loaded.details.startsWith("#"))
        assertEquals(listOf("Message 6", "Message 5", "", ""), loaded.items.map { it.body })
        assertEquals(3 to true, loaded.items[2].hidden.size to loaded.items[3].loadMore)

        viewModel.dispatch(LoadPageAction(id, 2))
        settle { PageLoadingStopped in screen.events }
        assertEquals(PageLoadingStarted, screen.events[screen.events.size - 2])
        val page = screen.states.last() as ConversationState.PageLoaded
        assertEquals(listOf("Message 1", "Message 0") to false, page.items.map { it.body } to page.hasMorePages)
    }

    @Test
    fun failuresAreShownButSDKInitExceptionIsRethrown() {
        stopKoin()
        startKoin {
            androidContext(app)
            modules(beaconModule(server.baseUrl))
        }
        get<BeaconDatastore>().clear() // no beacon id stored: the SDK has not started
        val unstarted = get<ActionDispatcher>("conversation").also { it.bind(Screen()) }
        assertThrows(SDKInitException::class.java) { unstarted.dispatch(LoadConversationAction("conversation-1")) }

        start()
        val viewModel = viewModel()
        viewModel.dispatch(LoadConversationAction("unknown"))
        settle { screen.states.last() is ConversationState.LoadError }
        viewModel.dispatch(LoadPageAction("unknown", 2))
        settle { PageLoadingStopped in screen.events }
        assertTrue(screen.states.last() is ViewState.ExceptionFailure)
        viewModel.dispatch(AddAttachmentAction("m", AttachmentApi("9", "gone.txt", server.baseUrl + "files/9")))
        settle { screen.events.last() == ShowAlert("gone.txt") }
    }
}
