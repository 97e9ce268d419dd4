package com.melvinia.beacon.internal.presentation.extensions.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.melvinia.beacon.internal.presentation.common.UiColors

/**
 * GONE, not INVISIBLE, so the view also gives up its space in the layout.
 */
internal fun View.hide() {
    visibility = View.GONE
}

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.visibleIf(visible: Boolean) = if (visible) show() else hide()

/**
 * A long toast shown with the view's context.
 */
internal fun View.showMessage(message: String) = Toast.makeText(context, message, Toast.LENGTH_LONG).show()

internal fun TextView.applyColors(colors: UiColors) {
    backgroundTintList = ColorStateList.valueOf(colors.primaryColor())
    setTextColor(Color.WHITE)
}

/**
 * The result is set before finish so the caller receives it.
 */
internal fun Activity.finishWithResult(resultCode: Int) {
    setResult(resultCode)
    finish()
}

/**
 * A missing extra reads as an empty string rather than null.
 */
internal fun Activity.stringExtra(name: String) = intent.getStringExtra(name).orEmpty()
