/*
 * Lets implementers override only the state or event callbacks they need.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

internal interface ViewStateObserver {

    fun onState(state: ViewState) {
        // Nothing
    }

    fun onEvent(event: ViewEvent) {
        // Nothing
    }
}
