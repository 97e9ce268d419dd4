package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import core.lifecycle.live.event.LiveEvent

@Suppress("MemberVisibilityCanBePrivate")
internal abstract class BaseBeaconViewStateReducer : ViewStateReducer, DefaultLifecycleObserver {

    private val viewStates = MutableLiveData<ViewState>()
    private val viewEvents = LiveEvent<ViewEvent>()

    override val events: LiveEvent<ViewEvent>
        get() = viewEvents

    override val defaultState: ViewState
        get() = ViewState.Idle

    override val states: MutableLiveData<ViewState>
        get() = viewStates

    override fun sendEvent(viewEvent: ViewEvent) = viewEvents.setEvent(viewEvent)

    /**
     * setValue must run on the main thread; use dispatchState from background threads.
     */
    override fun setState(viewState: ViewState) = viewStates.setValue(viewState)

    open val state: ViewState
        get() = viewStates.value ?: defaultState

    open fun dispatchEvent(viewEvent: ViewEvent) = viewEvents.postEvent(viewEvent)

    /**
     * postValue delivers later on the main thread; several posts before then collapse into the
     * last one.
     */
    open fun dispatchState(viewState: ViewState) = viewStates.postValue(viewState)
}
