/*
 * One snapshot of the conversation screen: title, details, rows, a paging flag and a draft flag.
 */
package com.melvinia.beacon.core.conversation.model

import com.melvinia.beacon.internal.presentation.ui.conversation.ConversationItem

internal data class ConversationViewState(
    val title: String,
    val details: String,
    val items: List<ConversationItem>,
    val hasMorePages: Boolean,
    val hasDraft: Boolean
)
