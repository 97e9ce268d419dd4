/*
 * Lets a delegate decide when pull-to-refresh may start: while isReadyForPull returns false, the
 * child counts as able to scroll up, which blocks the pull.
 */
package com.melvinia.beacon.internal.presentation.common.widget.refreshlayout

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

internal interface ViewDelegate {
    fun isReadyForPull(): Boolean
}

internal class RefreshLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {

    fun setViewDelegate(delegate: ViewDelegate) = setOnChildScrollUpCallback { _, _ -> !delegate.isReadyForPull() }
}
