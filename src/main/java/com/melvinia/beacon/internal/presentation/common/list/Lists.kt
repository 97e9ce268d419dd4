/*
 * Supports the Beacon lists: paging on scroll, a shadow shown while more content lies below, and
 * removal of the adapter's load-more row.
 */
package com.melvinia.beacon.internal.presentation.common.list

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.internal.presentation.extensions.ui.visibleIf
import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationAdapter

/**
 * Asks for the next page once the last rows show. A page counts as loaded when the list has
 * grown since it was asked for, so a page that failed is asked for again.
 */
internal abstract class EndlessScrollListener(private val layoutManager: LinearLayoutManager) : RecyclerView.OnScrollListener() {

    private var page = 1
    private var loading = false
    private var lastPage = false
    private var countAtRequest = -1

    fun reset() {
        page = 1
        loading = false
        lastPage = false
        countAtRequest = -1
    }

    fun loadFinished() {
        loading = false
    }

    fun markLastPage() {
        lastPage = true
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val count = layoutManager.itemCount
        // The list has grown past the count saved when the page was requested, so the page has
        // arrived. For example, a request made at 20 rows followed by a list of 40 rows moves page
        // from 1 to 2. After a failure the count stays at 20, so page stays the same and that page
        // is requested again.
        if (countAtRequest in 0 until count) {
            page++
            countAtRequest = -1
        }
        // Fires when either of the last two rows shows, such as row 18 of 20, and only after
        // loadFinished or setLoading(false) has cleared loading.
        if (!loading && !lastPage && count > 0 && layoutManager.findLastVisibleItemPosition() >= count - 2) {
            loading = true
            countAtRequest = count
            onLoadMore(page + 1, count, view)
        }
    }

    abstract fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView)
}

internal class ScrollShadowListener(private val shadow: View) : RecyclerView.OnScrollListener() {
    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) = shadow.visibleIf(view.canScrollVertically(1))
}

internal fun ConversationAdapter.hideLoadMore() {
    val index = items().indexOfFirst { it.loadMore }
    if (index >= 0) {
        items().removeAt(index)
        notifyItemRemoved(index)
    }
}
