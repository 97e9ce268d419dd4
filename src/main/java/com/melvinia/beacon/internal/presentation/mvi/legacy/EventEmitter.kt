/*
 * Sends one-shot view events, and postEvent is shorthand for sendEvent.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import core.lifecycle.live.event.LiveEvent

internal interface EventEmitter {

    val events: LiveEvent<ViewEvent>

    fun sendEvent(event: ViewEvent)

    fun ViewEvent.postEvent() = sendEvent(this)
}
