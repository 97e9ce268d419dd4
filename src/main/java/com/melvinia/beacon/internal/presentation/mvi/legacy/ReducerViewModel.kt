/*
 * Adapts a ViewStateReducer into an ActionDispatcher by copying the reducer's states and events
 * into its own MediatorLiveData and forwarding actions along with the current state. observe
 * registers the reducer as a lifecycle observer, and a Failure caused by SDKInitException is
 * thrown instead of being copied.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MediatorLiveData
import core.lifecycle.live.event.Event

internal class ReducerViewModel(
    private val reducer: ViewStateReducer
) : ActionDispatcher() {

    override val viewStates = MediatorLiveData<ViewState>()
    override val viewEvents = MediatorLiveData<Event<ViewEvent>>()

    override fun observe(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycle.addObserver(reducer)
    }

    override fun dispatch(action: ViewAction) {
        // The latest copied state is passed, and init seeds it with the reducer's defaultState.
        reducer.dispatch(
            action,
            viewStates.value!!
        )
    }

    init {
        viewStates.setValue(reducer.defaultState)
        viewStates.addSource(reducer.states) {
            when (it) {
                is ViewState.Failure -> {
                    // SDK initialisation failures are rethrown instead of shown as a state
                    if (it.isSdkInitException()) {
                        // The throw happens inside the observer callback, so the failing state
                        // never reaches viewStates.
                        throw it.exception
                    }
                }
            }
            viewStates.setValue(it)
        }
        viewEvents.addSource(reducer.events.asLiveData()) {
            viewEvents.setValue(it)
        }
    }
}
