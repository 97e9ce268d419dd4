/*
 * Reply screen for one conversation, whose id is re-read from the intent every time it is used.
 * The text field starts from the saved draft. send posts the text in a main-thread coroutine that
 * onDestroy cancels, and only a successful reply clears the draft and finishes the screen.
 */
package com.melvinia.beacon.internal.presentation.ui.reply

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.activity.ComponentActivity
import com.melvinia.beacon.draft.DraftDatastore
import com.melvinia.beacon.internal.data.remote.conversation.ConversationService
import com.melvinia.beacon.internal.presentation.extensions.ui.finishWithResult
import com.melvinia.beacon.internal.presentation.extensions.ui.showMessage
import com.melvinia.beacon.internal.presentation.extensions.ui.stringExtra
import com.melvinia.beacon.ui.R
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

/**
 * Writes a reply to a conversation. Sending finishes with RESULT_OK; leaving keeps the text as the
 * conversation's draft and finishes with 100 when a draft stays, 101 when none.
 */
internal class ComposeReplyActivity : ComponentActivity() {

    private val service: ConversationService by inject()
    private val drafts: DraftDatastore by inject()
    private val scope = MainScope()
    private val conversationId get() = stringExtra(EXTRA_CONVERSATION)
    /**
     * Looked up on every access; the !! throws if the layout lacks replyText.
     */
    private val text get() = findViewById<EditText>(R.id.replyText)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hs_beacon_activity_reply)
        // Only on first creation: after recreation the EditText keeps its own restored text, which
        // the draft would otherwise overwrite.
        if (savedInstanceState == null) text.setText(drafts.getDraft(conversationId))
        findViewById<android.view.View>(R.id.replySend).setOnClickListener { send() }
    }

    private fun send() = scope.launch {
        try {
            service.reply(conversationId, mapOf("body" to text.text.toString()))
            drafts.clearDraft(conversationId)
            finishWithResult(RESULT_OK)
        } catch (error: Exception) {
            // On failure the screen stays open and the text is kept, so the user can try again.
            text.showMessage(getString(R.string.hs_beacon_reply_error))
        }
    }

    override fun onBackPressed() {
        val draft = text.text.toString()
        // Blank text also deletes any earlier draft, so a draft of only whitespace is never
        // stored.
        if (draft.isBlank()) drafts.clearDraft(conversationId) else drafts.saveDraft(conversationId, draft)
        finishWithResult(if (draft.isBlank()) 101 else 100)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CONVERSATION = "com.melvinia.beacon.ui.EXTRA_CONVERSATION"

        /**
         * Started for a result with request code 99; the caller's onActivityResult receives it
         * with RESULT_OK, 100 or 101.
         */
        fun start(activity: Activity, conversationId: String) = activity.startActivityForResult(
            Intent(activity, ComposeReplyActivity::class.java).putExtra(EXTRA_CONVERSATION, conversationId), 99
        )
    }
}
