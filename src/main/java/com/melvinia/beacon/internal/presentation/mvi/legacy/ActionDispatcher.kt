/*
 * Base for screen view models. bind first lets the subclass start its own observation, then sends
 * each state to onState and each event to onEvent. An event already taken by
 * getContentIfNotHandled yields null, so it is delivered at most once.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import core.lifecycle.live.event.Event

internal interface ViewAction

internal interface ViewEvent

internal abstract class ActionDispatcher : ViewModel() {

    abstract val viewStates: LiveData<ViewState>

    abstract val viewEvents: LiveData<Event<ViewEvent>>

    abstract fun observe(lifecycleOwner: LifecycleOwner)

    abstract fun dispatch(action: ViewAction)

    fun <S> bind(screen: S) where S : LifecycleOwner, S : ViewStateObserver {
        observe(screen)
        viewStates.observe(screen) { screen.onState(it) }
        viewEvents.observe(screen) { event -> event.getContentIfNotHandled()?.let { screen.onEvent(it) } }
    }
}
