/*
 * Draws a line under every row of a vertical list except the last, and reserves the same height
 * below each of those rows. getItemOffsets and onDraw both ask hasDivider, so the space left and
 * the line drawn always match. horizontalSpacing insets the line from both sides, inside the
 * list's own padding.
 */
package com.melvinia.beacon.internal.presentation.common.widget.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.melvinia.beacon.ui.R

internal open class HideLastDividerVerticalItemDecoration(context: Context) : RecyclerView.ItemDecoration() {

    var horizontalSpacing = 0
    private val paint = Paint().apply { color = context.getColor(R.color.hs_beacon_divider) }
    /**
     * Density truncated to whole pixels, but at least 1: density 2.75 gives 2, and density 0.75
     * gives 0, which is raised to 1.
     */
    private val height = maxOf(1, context.resources.displayMetrics.density.toInt())

    /**
     * With 3 items, positions 0 and 1 get a divider and position 2 does not; a list without an
     * adapter counts as 0 items and gets no dividers.
     */
    private fun hasDivider(view: View, parent: RecyclerView) =
        parent.getChildAdapterPosition(view) < (parent.adapter?.itemCount ?: 0) - 1

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (hasDivider(view, parent)) outRect.bottom = height
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (hasDivider(child, parent)) {
                val left = (parent.paddingLeft + horizontalSpacing).toFloat()
                val right = (parent.width - parent.paddingRight - horizontalSpacing).toFloat()
                canvas.drawRect(left, child.bottom.toFloat(), right, (child.bottom + height).toFloat(), paint)
            }
        }
    }
}
