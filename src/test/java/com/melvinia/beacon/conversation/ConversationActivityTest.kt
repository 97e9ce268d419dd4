/*
 * Tests ConversationActivity end to end against the server: opening, loading, errors, paging,
 * replies, links, attachments and recreation. open builds and sets up the activity from its
 * intent, optionally with a saved-state bundle, and openLoaded also waits until the adapter holds
 * items. Assertions read the adapter's item list, view visibility, Robolectric's record of started
 * activities and results, and the latest toast. Each action is followed by settle so posted work
 * can finish before the checks run.
 */
package com.melvinia.beacon.conversation

import android.app.Activity
import android.os.Bundle
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.melvinia.beacon.SdkTest
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadPageAction
import com.melvinia.beacon.core.conversation.mvi.ConversationState
import com.melvinia.beacon.draft.DraftDatastore
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationActivity
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationAdapter
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyActivity
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.conversationCloseImage
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.conversationRefreshLayout
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.conversationOpenDraftReplyButton
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.conversationOpenReplyButton
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.conversationTitle
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.recyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ConversationActivityTest : SdkTest() {

    /**
     * With a bundle, setup restores from saved state, which is the path the recreation test takes;
     * without one, the activity starts fresh.
     */
    private fun open(id: String, saved: Bundle? = null) =
        Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.createIntent(app, id))
            .run { if (saved == null) setup() else setup(saved) }.get()

    private fun openLoaded(id: String) = open(id).also { activity -> settle { activity.items.isNotEmpty() } }

    /**
     * Items come from the adapter, not from views, so they include rows that are not laid out.
     */
    private val ConversationActivity.items get() = (recyclerView.adapter as ConversationAdapter).items()

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    private fun ConversationActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Threads are added oldest first, so Message 0 is the oldest.
     */
    private fun conversation(messages: Int) = server.startConversation("Order 1").also { id ->
        repeat(messages) { server.addThread(id, "Ann", "Message $it") }
    }

    @Test
    fun theScreenShowsTheConversationWithTheReplyOrDraftButton() {
        val id = conversation(3)
        val activity = open(id)
        // A single idle right after setup still shows the loading view; settle then waits for the
        // title.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(activity.shown(R.id.dataViewLoading))
        settle { activity.conversationTitle.text.isNotEmpty() }
        // Items are listed newest first, the reverse of the order in which they were added.
        assertEquals(listOf("Message 2", "Message 1", "Message 0"), activity.items.map { it.body })
        assertTrue(activity.shown(R.id.conversationOpenReplyButton) && !activity.shown(R.id.conversationOpenDraftReplyButton))

        // A saved draft for this id switches a newly opened screen to the draft reply button.
        get<DraftDatastore>().saveDraft(id, "Thanks")
        val withDraft = open(id)
        settle { withDraft.shown(R.id.conversationOpenDraftReplyButton) }
        // An empty conversation id makes the activity finish at once.
        assertTrue(open("").isFinishing)
    }

    @Test
    fun aLoadErrorOffersARetryAndAPullReloads() {
        // The id is unknown at first, so the error view shows and the reply button is hidden. The
        // conversation created next must get this same id for the retry click to load it.
        val activity = open("conversation-1")
        settle { activity.shown(R.id.dataViewError) }
        assertTrue(!activity.shown(R.id.conversationOpenReplyButton))
        val id = conversation(1)
        activity.findViewById<View>(R.id.dataViewError)!!.performClick()
        settle { activity.conversationTitle.text == "Order 1" }

        server.addThread(id, "Bob", "New")
        // SwipeRefreshLayout keeps its listener in the private field mListener. Reading it by
        // reflection and calling onRefresh triggers the same reload a pull would, without a touch
        // gesture.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (refresh.get(activity.conversationRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh, the new thread heads the list.
        settle { activity.items.first().body == "New" }
    }

    @Test
    fun olderPagesLoadUntilTheLastAndAFailedPageShowsAnError() {
        val activity = open(conversation(12))
        // Scrolling to the end keeps loading older pages until no item is marked loadMore. With
        // twelve messages the list settles at ten items: 11 and 10, a third row with an empty body
        // while 9 to 7 are not yet listed, then 6 down to 0.
        settle { // scrolling towards older messages
            activity.recyclerView.scrollToPosition(activity.items.size)
            activity.items.size == 10 && activity.items.none { it.loadMore }
        }
        assertEquals(listOf("Message 11", "Message 10", "", "Message 6"), activity.items.take(4).map { it.body })
        assertEquals("Message 0", activity.items.last().body)
        activity.recyclerView.scrollToPosition(0)
        // Clicking the empty-bodied third row fills in the skipped messages there, so positions 2
        // to 5 read 9, 8, 7, 6.
        settle { activity.recyclerView.findViewHolderForAdapterPosition(2)?.itemView?.performClick() == true }
        assertEquals(listOf("Message 9", "Message 8", "Message 7", "Message 6"), activity.items.subList(2, 6).map { it.body })

        // A page request for an unknown conversation fails, and the failure is reported as a
        // toast.
        activity.dispatcher.dispatch(LoadPageAction("unknown", 4))
        settle { ShadowToast.getTextOfLatestToast() == "Earlier messages could not be loaded" }
    }

    @Test
    fun theReplyScreenSendsOrKeepsADraftAndItsResultsAreShown() {
        val id = conversation(1)
        val activity = openLoaded(id)
        // The reply button starts ComposeReplyActivity for a result, with request code 99.
        activity.conversationOpenReplyButton.performClick()
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ComposeReplyActivity::class.java.name to 99, started.intent.component!!.className to started.requestCode)

        // Each call builds a new reply screen from the same started intent, so all three screens
        // get the same conversation id.
        fun replyScreen() = Robolectric.buildActivity(ComposeReplyActivity::class.java, started.intent).setup().get()
        val reply = replyScreen()
        reply.findViewById<EditText>(R.id.replyText)!!.setText("Thanks!")
        // Backing out with text saves that text as the conversation's draft and sets result 100.
        // When fed that result, the conversation screen swaps to the draft button.
        reply.onBackPressed()
        assertEquals(100 to "Thanks!", shadowOf(reply).resultCode to get<DraftDatastore>().getDraft(id))
        shadowOf(activity).receiveResult(started.intent, 100, null)
        assertTrue(activity.shown(R.id.conversationOpenDraftReplyButton) && !activity.shown(R.id.conversationOpenReplyButton))

        val sending = replyScreen()
        // Sending posts the text to the server, where it becomes the newest thread, and finishes
        // with RESULT_OK. The conversation screen then shows a toast, sets RESULT_OK itself, and
        // reloads so the reply heads the list.
        sending.findViewById<View>(R.id.replySend)!!.performClick()
        settle { sending.isFinishing }
        assertEquals(Activity.RESULT_OK to "Thanks!", shadowOf(sending).resultCode to server.threads(id).first().body)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("Your reply was sent" to Activity.RESULT_OK, ShadowToast.getTextOfLatestToast() to shadowOf(activity).resultCode)
        settle { activity.items.first().body == "Thanks!" }

        // Backing out of an empty reply gives result 101, after which the plain reply button shows
        // again.
        val empty = replyScreen()
        empty.onBackPressed()
        assertEquals(101, shadowOf(empty).resultCode)
        shadowOf(activity).receiveResult(started.intent, 101, null)
        assertTrue(activity.shown(R.id.conversationOpenReplyButton))
    }

    @Test
    fun anAttachmentOpensInAnotherAppAndADocsLinkOpensTheArticle() {
        val id = server.startConversation("Order 1")
        val article = server.addArticle("Refunds", "How refunds work")
        // The body links to the docs article by its id, so the single clickable span opens
        // ArticleActivity for that article.
        server.addThread(id, "Bob", "See https://docs.example.com/article/$article-refunds", "label.pdf" to "PDF".toByteArray())
        val activity = openLoaded(id)
        val row = activity.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        val body = row.findViewById<TextView>(R.id.conversationItemBody)!!
        (body.text as Spanned).getSpans(0, body.length(), ClickableSpan::class.java).single().onClick(body)
        // The started intent is consumed here to build the article screen, whose title is then
        // loaded from the server.
        val articleScreen = Robolectric.buildActivity(ArticleActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        settle { articleScreen.findViewById<TextView>(R.id.articleTitle)!!.text == "Refunds" }

        val attachment = row.findViewById<ViewGroup>(R.id.conversationItemAttachments)!!.getChildAt(0)
        attachment.performClick()
        settle { shadowOf(activity).peekNextStartedActivity() != null }
        // The attachment is handed to another app through a content URI.
        assertEquals("content", shadowOf(activity).nextStartedActivity.data!!.scheme)
        // checkActivities(true) makes Robolectric require a resolving activity for started
        // intents. None exists here, so the second click ends in the no-app toast.
        shadowOf(app).checkActivities(true)
        attachment.performClick()
        settle { ShadowToast.getTextOfLatestToast() == "No app on this device opens this file" }
    }

    @Test
    fun itemsSurviveRecreationAndCloseAndBackFinishWithOk() {
        val id = conversation(2)
        val activity = openLoaded(id)
        // launchForResult uses request code 100.
        ConversationActivity.launchForResult(activity, ConversationPreviewApi(id))
        assertEquals(100, shadowOf(activity).nextStartedActivityForResult.requestCode)

        val saved = Bundle()
        // Saving through the instrumentation produces the bundle that a real recreation would
        // carry.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, saved)
        val recreated = open(id, saved)
        // The recreated screen shows the same items straight from the bundle. Its current state is
        // neither Loading nor ItemsLoaded.
        assertEquals(activity.items, recreated.items)
        assertTrue(recreated.dispatcher.viewStates.value.let { it != ViewState.Loading && it !is ConversationState.ItemsLoaded })

        // The close image and back both finish the screen with RESULT_OK.
        recreated.conversationCloseImage.performClick()
        activity.onBackPressed()
        assertTrue(listOf(activity, recreated).all { it.isFinishing && shadowOf(it).resultCode == Activity.RESULT_OK })
    }
}
