/*
 * Gives Beacon's activities a common base. Each one supplies an ActionDispatcher and observes view
 * states, and gets small wrappers that read its string and color resources.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import androidx.activity.ComponentActivity
import com.melvinia.beacon.internal.presentation.mvi.legacy.ActionDispatcher
import com.melvinia.beacon.internal.presentation.mvi.legacy.ViewStateObserver
import com.melvinia.beacon.ui.R

internal abstract class BeaconBaseActivity : ComponentActivity(), ViewStateObserver {

    abstract val dispatcher: ActionDispatcher

    /**
     * Each call builds a fresh wrapper that reads resources only when its methods run, so the text
     * follows the activity's current configuration.
     */
    fun strings() = UiStrings(this)

    fun colors() = UiColors(this)

    open fun updateButtonLabels() {
        // Nothing
    }
}

internal class UiStrings(private val context: Context) {
    fun replySentMessage() = context.getString(R.string.hs_beacon_reply_sent)
    fun loadMoreErrorMessage() = context.getString(R.string.hs_beacon_load_more_error)
    fun noAppForFileMessage() = context.getString(R.string.hs_beacon_no_app_for_file)
    fun openFileErrorMessage() = context.getString(R.string.hs_beacon_open_file_error)
    /**
     * alert, message and earlierMessages put their argument into the resource's format string.
     */
    fun alert(value: String) = context.getString(R.string.hs_beacon_alert, value)
    fun message(value: String) = context.getString(R.string.hs_beacon_message, value)
    fun replyLabel() = context.getString(R.string.hs_beacon_reply)
    fun draftReplyLabel() = context.getString(R.string.hs_beacon_draft_reply)
    fun earlierMessages(count: Int) = context.getString(R.string.hs_beacon_earlier_messages, count)
    fun loadingMore() = context.getString(R.string.hs_beacon_loading)
}

internal class UiColors(private val context: Context) {
    /**
     * Context.getColor needs API level 23 or higher.
     */
    fun primaryColor() = context.getColor(R.color.hs_beacon_primary)
}
