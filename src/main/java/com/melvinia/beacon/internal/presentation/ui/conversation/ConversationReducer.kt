/*
 * Runs the conversation screen's actions: loading a conversation with its first page, loading more
 * pages, saving attachments to app storage, and turning link taps into events. ConversationMapper
 * shapes API data into rows. Every request goes through run, which launches on the main scope and
 * sends failures to a state or event.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.core.conversation.model.ConversationViewState
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.AddAttachmentAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.ItemsAppended
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadConversationAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadPageAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenArticleAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenLinkAction
import com.melvinia.beacon.core.conversation.mvi.ConversationState
import com.melvinia.beacon.draft.DraftDatastore
import com.melvinia.beacon.internal.data.remote.conversation.ConversationService
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ThreadsPageApi
import com.melvinia.beacon.internal.presentation.mvi.legacy.BaseBeaconViewStateReducer
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewAction
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.text.DateFormat

/**
 * Takes the word characters after the first /article/: "/docs/article/ab12" gives "ab12", and
 * "/article/ab-12" gives "ab". A link with no word character after /article/ gives null.
 */
internal fun articleId(link: String) = Regex("/article/(\\w+)").find(link)?.groupValues?.get(1)

/**
 * Turns API data into the conversation's rows: on the first page only the newest messages show,
 * the older ones of the page are held back behind one row.
 */
internal class ConversationMapper {

    // Number, status and creation date, in the default locale's date format, joined by middle
    // dots.
    fun details(conversation: ConversationApi) =
        "#${conversation.number} · ${conversation.status} · ${DateFormat.getDateInstance().format(conversation.createdAt)}"

    fun items(page: ThreadsPageApi, firstPage: Boolean): List<ConversationItem> {
        val messages = page.threads.map { ConversationItem(it.id, it.author, it.body, it.createdAt, it.attachments) }
        // Only a first page with more than SHOWN + 1 messages is folded, so a placeholder always
        // holds at least two messages. With 5 messages the rows are m0, m1 and a placeholder
        // holding m2 to m4, whose id is built from m2's id. With 3 messages, all three show.
        val shown = if (firstPage && messages.size > SHOWN + 1) {
            messages.take(SHOWN) + ConversationItem("hidden-${messages[SHOWN].id}", hidden = messages.drop(SHOWN))
        } else messages
        // The load-more row has the same id on every page.
        return if (page.hasMorePages) shown + ConversationItem("load-more", loadMore = true) else shown
    }

    private companion object {
        const val SHOWN = 2
    }
}

internal class ConversationReducer(
    private val service: ConversationService,
    private val drafts: DraftDatastore,
    private val datastore: BeaconDatastore,
    private val context: Context,
    private val mapper: ConversationMapper,
    private val io: CoroutineDispatcher
) : BaseBeaconViewStateReducer() {

    private val scope = MainScope()

    override fun dispatch(action: ViewAction, state: ViewState) {
        // Any action is ignored while started(datastore) is false.
        if (!started(datastore)) return
        when (action) {
            is LoadConversationAction -> run({ ConversationState.LoadError(it).postState() }) {
                // Loading is posted before the requests. The conversation and its first page are
                // fetched one after the other, and a failure in either posts LoadError.
                ViewState.Loading.postState()
                val conversation = service.conversation(action.id)
                val page = service.threads(action.id, 1)
                ConversationState.ItemsLoaded(
                    ConversationViewState(
                        conversation.subject, mapper.details(conversation), mapper.items(page, true),
                        page.hasMorePages, drafts.hasDraft(action.id)
                    )
                ).postState()
            }
            is LoadPageAction -> {
                // Posted before launching, and PageLoadingStopped is posted in finally, so the two
                // always come in pairs whether the page loads or fails.
                ConversationEvent.PageLoadingStarted.postEvent()
                run({ ViewState.ExceptionFailure(it).postState() }, { ConversationEvent.PageLoadingStopped.postEvent() }) {
                    val page = service.threads(action.id, action.page)
                    ConversationState.PageLoaded(mapper.items(page, false), page.hasMorePages).postState()
                }
            }
            is AddAttachmentAction -> run({ ConversationEvent.ShowAlert(action.attachment.filename).postEvent() }) {
                // Kept per message under filesDir/attachments, so same-named files from different
                // messages do not overwrite each other.
                val file = File(context.filesDir, "attachments/${action.messageId}/${action.attachment.filename}")
                val body = service.download(action.attachment.url)
                // Only the disk work moves to io. mkdirs creates the message folder, and use
                // closes both streams even if copying fails.
                withContext(io) {
                    file.parentFile!!.mkdirs()
                    body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                }
                ConversationEvent.OpenAttachment(file).postEvent()
            }
            is OpenArticleAction -> openLink(action.link, true)
            is OpenLinkAction -> openLink(action.link, action.linkToArticle)
            ItemsAppended -> Unit
        }
    }

    private fun openLink(link: String, linkToArticle: Boolean) {
        // An article event needs both the flag and an id found in the link; otherwise the link
        // itself is posted as a message.
        val articleId = articleId(link)?.takeIf { linkToArticle }
        (articleId?.let { ConversationEvent.OpenArticle(it) } ?: ConversationEvent.ShowMessage(link)).postEvent()
    }

    /**
     * finally runs after both success and failure, which lets a caller pair a start signal with a
     * stop.
     */
    private fun run(onError: (Exception) -> Unit, finally: () -> Unit = {}, block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (error: Exception) {
                onError(error)
            } finally {
                finally()
            }
        }
    }
}
