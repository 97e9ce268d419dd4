/*
 * Switches a screen between its list, a loading view and an error message, with only one of them
 * visible at a time.
 */
package com.melvinia.beacon.internal.presentation.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.core.conversation.mvi.ConversationState
import com.melvinia.beacon.internal.presentation.extensions.ui.visibleIf
import com.melvinia.beacon.ui.R

internal class DataView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * Looked up on each access; the !! throws if the inflated layout lacks these ids.
     */
    private val list get() = findViewById<RecyclerView>(R.id.recyclerView)!!
    private val loading get() = findViewById<View>(R.id.dataViewLoading)!!
    private val error get() = findViewById<TextView>(R.id.dataViewError)!!

    fun bindAdapter(adapter: RecyclerView.Adapter<*>) {
        list.adapter = adapter
    }

    fun showLoading() = showOnly(loading)

    fun showList() = showOnly(list)

    fun showError(loadError: ConversationState.LoadError, retry: () -> Unit) {
        error.text = context.getString(R.string.hs_beacon_load_error, loadError.error.message)
        // Tapping the error text runs retry; the error stays on screen until the caller switches
        // state.
        error.setOnClickListener { retry() }
        showOnly(error)
    }

    /**
     * True only when the list is showing and already at its top, so it cannot scroll up.
     */
    fun canScroll() = list.visibility == View.VISIBLE && !list.canScrollVertically(-1)

    private fun showOnly(view: View) = listOf(list, loading, error).forEach { it.visibleIf(it == view) }
}
