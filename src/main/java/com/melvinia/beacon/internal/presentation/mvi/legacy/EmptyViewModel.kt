/*
 * Accepts a lifecycle owner and actions but does nothing with them, so its state and event streams
 * never receive a value.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import core.lifecycle.live.event.Event

internal class EmptyViewModel : ActionDispatcher() {

    override val viewStates = MediatorLiveData<ViewState>()
    override val viewEvents = MediatorLiveData<Event<ViewEvent>>()

    override fun observe(lifecycleOwner: LifecycleOwner) {
        // Nothing
    }

    override fun dispatch(action: ViewAction) {
        // Nothing
    }
}
