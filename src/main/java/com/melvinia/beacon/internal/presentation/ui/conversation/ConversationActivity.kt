/*
 * Shows one conversation as a reversed message list and lets the user page in older items, reply
 * or open attachments, articles and links. onCreate builds the views and binds the dispatcher, and
 * onResume asks it for the conversation when the list is empty. Results come back through onState,
 * which carries full loads, appended pages and errors, and through onEvent, which carries one-off
 * messages, navigation and paging flags. The isLoading flag and the scroll listener are shared by
 * the load, page and error paths. The scroll listener must be created in setupRecyclerView before
 * any load is requested.
 */
package com.melvinia.beacon.internal.presentation.ui.conversation

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.conversation.model.ConversationViewState
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.AddAttachmentAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.ItemsAppended
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadConversationAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.LoadPageAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenArticleAction
import com.melvinia.beacon.core.conversation.mvi.ConversationAction.OpenLinkAction
import com.melvinia.beacon.core.conversation.mvi.ConversationState
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.presentation.common.BeaconBaseActivity
import com.melvinia.beacon.internal.presentation.common.list.EndlessScrollListener
import com.melvinia.beacon.internal.presentation.common.list.ScrollShadowListener
import com.melvinia.beacon.internal.presentation.common.list.hideLoadMore
import com.melvinia.beacon.internal.presentation.common.widget.recyclerview.HideLastDividerVerticalItemDecoration
import com.melvinia.beacon.internal.presentation.common.widget.refreshlayout.ViewDelegate
import com.melvinia.beacon.internal.presentation.extensions.openFile
import com.melvinia.beacon.internal.presentation.extensions.ui.applyColors
import com.melvinia.beacon.internal.presentation.extensions.ui.finishWithResult
import com.melvinia.beacon.internal.presentation.extensions.ui.hide
import com.melvinia.beacon.internal.presentation.extensions.ui.show
import com.melvinia.beacon.internal.presentation.extensions.ui.showMessage
import com.melvinia.beacon.internal.presentation.extensions.ui.stringExtra
import com.melvinia.beacon.internal.presentation.extensions.ui.visibleIf
import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewEvent
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewState
import com.melvinia.beacon.internal.presentation.ui.article.ArticleActivity
import com.melvinia.beacon.internal.presentation.ui.reply.ComposeReplyActivity
import com.melvinia.beacon.ui.R
import kotlinx.android.synthetic.main.hs_beacon_activity_conversation.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.qualifier.named
import java.io.File

internal class ConversationActivity : BeaconBaseActivity() {

    /**
     * The dispatcher comes from a view model looked up under the "conversation" qualifier, so its
     * state can outlive this activity instance.
     */
    override val dispatcher: ActionDispatcher by viewModel(named("conversation"))

    /**
     * The adapter is built on first use, which is after setContentView, because it reads the
     * intent extra and strings(). Its pagination callback inserts items at the given offset first
     * and only then dispatches ItemsAppended.
     */
    private val adapter: ConversationAdapter by lazy {
        ConversationAdapter(
            messageId = conversationId,
            attachmentClickListener = { attachment, messageId ->
                dispatcher.dispatch(AddAttachmentAction(messageId, attachment))
            },
            paginationListener = { offset, items ->
                adapter.insertItems(offset, items)
                dispatcher.dispatch(ItemsAppended)
            },
            strings = strings(),
            linkClickListener = { link, linkToArticle ->
                dispatcher.dispatch(OpenLinkAction(link, linkToArticle))
            }
        )
    }

    /**
     * This is assigned only in setupRecyclerView. Calling requestConversation or the page handlers
     * before that throws UninitializedPropertyAccessException.
     */
    private lateinit var moreItemsScrollListener: EndlessScrollListener
    /**
     * This is true from dispatching LoadConversationAction until ItemsLoaded or LoadError arrives.
     * It stops loadIfEmpty from starting a second full load on resume.
     */
    private var isLoading = false

    /**
     * The id is read from the launching intent on each access. requestConversation closes the
     * screen when it is empty.
     */
    private val conversationId: String
        get() = stringExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE")

    private fun onReplySent() {
        conversationDataView.showMessage(strings().replySentMessage())
        refreshAfterReply()
    }

    /**
     * For example, after a restore that put items back in the adapter, onResume does not reload.
     * An empty list with no load in flight does reload.
     */
    private fun loadIfEmpty() {
        if (adapter.items().isEmpty() && !isLoading) {
            requestConversation()
        }
    }

    /**
     * Resetting the scroll listener makes paging start over for the new full load.
     */
    private fun requestConversation() {
        if (conversationId.isEmpty()) {
            finish()
            return
        }

        isLoading = true
        moreItemsScrollListener.reset()
        dispatcher.dispatch(LoadConversationAction(conversationId))
    }

    /**
     * The result is set before reloading, so the caller gets RESULT_OK even if the user leaves
     * before the reload finishes.
     */
    private fun refreshAfterReply() {
        setResult(Activity.RESULT_OK)
        requestConversation()
    }

    private fun clearConversation() {
        adapter.reset()
    }

    /**
     * The load-more row is removed and loadFinished is called, so a later scroll can ask for the
     * page again.
     */
    private fun showPageLoadError() {
        adapter.hideLoadMore()
        moreItemsScrollListener.loadFinished()
        recyclerView.showMessage(strings().loadMoreErrorMessage())
    }

    private fun openComposeReply() {
        ComposeReplyActivity.start(this, conversationId)
    }

    /**
     * While the pull-to-refresh spinner is showing, the data view's own loading indicator is
     * skipped, so only one indicator is shown.
     */
    private fun showLoading() {
        with(conversationRefreshLayout) {
            if (!isRefreshing) {
                conversationDataView.showLoading()
            }
        }
    }

    /**
     * This handles a full load. It ends both refresh indicators, marks the last page when no more
     * pages exist, and then hands the details and the items to the adapter. Because the layout is
     * reversed, position 0 sits at the bottom edge, so scrolling there shows the newest end and
     * the top shadow is hidden.
     */
    private fun bindConversation(viewState: ConversationViewState) {
        updateButtonLabels()

        isLoading = false
        conversationRefreshLayout.isRefreshing = false
        conversationTitle.text = viewState.title

        if (!viewState.hasMorePages) {
            moreItemsScrollListener.markLastPage()
        }

        adapter.setDetails(viewState.details)
        adapter.submitList(viewState.items)

        conversationDataView.showList()

        if (adapter.itemCount > 0) {
            recyclerView.scrollToPosition(0)
            conversationScrollableContentShadow.hide()
        }

        setReplyButtonsVisible(viewState.hasDraft)
    }

    /**
     * The retry action on the error view calls requestConversation. Both reply buttons are hidden
     * while the error is shown.
     */
    private fun showLoadError(loaded: ConversationState.LoadError) {
        conversationRefreshLayout.isRefreshing = false
        isLoading = false
        conversationDataView.apply {
            showError(loaded) { requestConversation() }
            show()
        }
        conversationOpenReplyButton.hide()
        conversationOpenDraftReplyButton.hide()
    }

    /**
     * The load-more row is hidden before the new items are appended.
     */
    private fun showPageLoaded(loaded: ConversationState.PageLoaded) {
        adapter.hideLoadMore()
        moreItemsScrollListener.loadFinished()

        if (!loaded.hasMorePages) {
            moreItemsScrollListener.markLastPage()
        }
        adapter.addItems(loaded.items)
    }

    /**
     * A missing handler app (ActivityNotFoundException) gets its own message. Any other failure
     * from openFile gets the generic open-file error.
     */
    private fun openAttachmentFile(file: File) {
        openFile(file) { exception ->
            val message = when (exception) {
                is ActivityNotFoundException -> strings().noAppForFileMessage()
                else -> strings().openFileErrorMessage()
            }
            conversationDataView.showMessage(message)
        }
    }

    private fun showArticle(articleId: String) {
        startActivity(ArticleActivity.createIntent(this, articleId))
    }

    /**
     * Restored items replace whatever the adapter holds, rather than being added to it.
     */
    private fun replaceItems(items: List<ConversationItem>) {
        adapter.clearItems()
        adapter.addItems(items)
    }

    /**
     * Exactly one of the two reply buttons is visible: the draft button when a draft exists, and
     * the plain reply button otherwise.
     */
    private fun setReplyButtonsVisible(hasDraftReply: Boolean) {
        conversationOpenDraftReplyButton.visibleIf(hasDraftReply)
        conversationOpenReplyButton.visibleIf(hasDraftReply.not())
    }

    // Result 100 means a draft reply exists, 101 that it does not
    private fun isDraftReplyResult(requestCode: Int, resultCode: Int) =
        requestCode == 99 && (resultCode == 100 || resultCode == 101)

    private fun openArticle(link: String) {
        dispatcher.dispatch(OpenArticleAction(link))
    }

    private fun loadPage(page: Int) {
        dispatcher.dispatch(LoadPageAction(conversationId, page))
    }

    /**
     * A reply counts as sent when the request code is 99 and the result is RESULT_OK.
     * onActivityResult checks this before the draft results.
     */
    private fun isReplyResult(requestCode: Int, resultCode: Int): Boolean {
        return requestCode == 99 &&
            resultCode == RESULT_OK
    }

    private fun showAlert(value: String) {
        recyclerView.showMessage(strings().alert(value))
    }

    private fun showMessage(value: String) {
        recyclerView.showMessage(strings().message(value))
    }

    override fun updateButtonLabels() {
        conversationOpenReplyButton.text = strings().replyLabel()
        conversationOpenDraftReplyButton.text = strings().draftReplyLabel()
    }

    private fun setupButtons() {
        conversationCloseImage.setOnClickListener { finishWithResult(Activity.RESULT_OK) }
        conversationOpenReplyButton.setOnClickListener { openComposeReply() }
        conversationOpenDraftReplyButton.setOnClickListener { openComposeReply() }
    }

    /**
     * The refresh layout allows a pull only when the data view reports that it can scroll.
     */
    private fun setupRecyclerView() {
        with(conversationRefreshLayout) {
            setOnRefreshListener { requestConversation() }
            setViewDelegate(object : ViewDelegate {
                override fun isReadyForPull(): Boolean =
                    conversationDataView.canScroll()
            })
            setColorSchemeColors(colors().primaryColor())
        }

        conversationDataView.bindAdapter(adapter)

        with(recyclerView) {
            // This expects the list's layout manager to be a LinearLayoutManager; the cast throws
            // otherwise.
            val layoutManager = layoutManager as LinearLayoutManager
            // With both flags set, item 0 is laid out at the bottom and later positions stack
            // upward. Scrolling up therefore reaches the end where the next page is requested.
            layoutManager.stackFromEnd = true
            layoutManager.reverseLayout = true

            // The listener supplies the page number, and loadPage forwards it with the
            // conversation id in a LoadPageAction.
            moreItemsScrollListener = object : EndlessScrollListener(layoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    loadPage(page)
                }
            }

            isClickable = false
            // Both listeners stay attached for the life of the list. The second one toggles the
            // content shadow as the list scrolls.
            addOnScrollListener(moreItemsScrollListener)
            addOnScrollListener(ScrollShadowListener(conversationScrollableContentShadow))

            layoutAnimation = null

            // An anonymous subclass is used so that the horizontal divider inset can be set from a
            // dimension resource.
            addItemDecoration(object : HideLastDividerVerticalItemDecoration(context) {}.apply {
                horizontalSpacing =
                    resources.getDimensionPixelSize(R.dimen.hs_beacon_conversation_divider_horizontal_spacing)
            })

            conversationOpenReplyButton.applyColors(colors())
        }
    }

    /**
     * PageLoadingStarted and PageLoadingStopped tell the scroll listener whether a page request is
     * in flight.
     */
    override fun onEvent(event: ViewEvent) {
        when (event) {
            is ConversationEvent.PageLoadingStarted -> moreItemsScrollListener.setLoading(true)
            is ConversationEvent.PageLoadingStopped -> moreItemsScrollListener.setLoading(false)
            is ConversationEvent.ShowMessage -> showMessage(event.value)
            is ConversationEvent.ShowAlert -> showAlert(event.value)
            is ConversationEvent.OpenArticle -> showArticle(event.articleId)
            is ConversationEvent.OpenAttachment -> openAttachmentFile(event.file)
        }
    }

    /**
     * Ready resets the adapter. ExceptionFailure is handled as a failed page load, not a failed
     * full load.
     */
    override fun onState(state: ViewState) {
        when (state) {
            is ConversationState.ItemsLoaded -> bindConversation(state.viewState)
            is ConversationState.PageLoaded -> showPageLoaded(state)
            is ConversationState.LoadError -> showLoadError(state)
            is ViewState.Loading -> showLoading()
            is ViewState.Ready -> clearConversation()
            is ViewState.ExceptionFailure -> showPageLoadError()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            isReplyResult(requestCode, resultCode) -> onReplySent()
            // Result 100 shows the draft button and result 101 shows the plain reply button.
            isDraftReplyResult(requestCode, resultCode) -> setReplyButtonsVisible(resultCode == 100)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back behaves like the close image: both finish with RESULT_OK.
     */
    override fun onBackPressed() = finishWithResult(Activity.RESULT_OK)

    /**
     * The order matters here. Views must exist before setup, and setup assigns the scroll
     * listener. The dispatcher is bound last, so any state it delivers finds the views and the
     * listener ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_conversation)
        setupRecyclerView()
        setupButtons()
        dispatcher.bind(this)
    }

    /**
     * Putting the saved items back makes the list non-empty, so the following onResume skips the
     * full reload.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState.getParcelableArrayList<ConversationItem>("com.melvinia.beacon.ui.SAVE_CONVERSATION")?.let {
            replaceItems(it)
        }
    }

    override fun onResume() {
        super.onResume()
        loadIfEmpty()
    }

    /**
     * The items are stored under the same key that onRestoreInstanceState reads.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelableArrayList(
            "com.melvinia.beacon.ui.SAVE_CONVERSATION",
            adapter.items() as ArrayList<out Parcelable>
        )
        super.onSaveInstanceState(outState)
    }

    companion object Launcher {

        /**
         * FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing instance of this screen
         * in the task instead of stacking a new one on top.
         */
        fun createIntent(
            context: Context,
            conversationId: String
        ) = Intent(context, ConversationActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", conversationId)
        }

        /**
         * This starts the screen with request code 100 and uses the preview's id as the
         * conversation id extra.
         */
        fun launchForResult(
            context: Activity,
            message: ConversationPreviewApi
        ) {
            context.startActivityForResult(
                Intent(context, ConversationActivity::class.java).apply {
                    putExtra("com.melvinia.beacon.ui.EXTRA_MESSAGE", message.id)
                },
                100
            )
        }
    }
}
