/*
 * Holds a reducer's view states and one-shot view events in LiveData and adds helpers that check
 * the SDK is initialised and run suspend loads. ReducerViewModel mirrors the states and events set
 * here into its own streams.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.MutableLiveData
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.SDKInitException
import core.lifecycle.live.event.LiveEvent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate")
internal abstract class BaseBeaconViewStateReducer : ViewStateReducer, DefaultLifecycleObserver {

    /**
     * Has no value until the first state is set, so state falls back to defaultState.
     */
    private val viewStates = MutableLiveData<ViewState>()
    private val viewEvents = LiveEvent<ViewEvent>()

    override val events: LiveEvent<ViewEvent>
        get() = viewEvents

    override val defaultState: ViewState
        get() = ViewState.Idle

    override val states: MutableLiveData<ViewState>
        get() = viewStates

    /**
     * sendEvent and setState deliver at once and must run on the main thread, while dispatchEvent
     * and dispatchState post and can be called from any thread.
     */
    override fun sendEvent(viewEvent: ViewEvent) = viewEvents.setEvent(viewEvent)

    override fun setState(viewState: ViewState) = viewStates.setValue(viewState)

    open val state: ViewState
        get() = viewStates.value ?: defaultState

    open fun dispatchEvent(viewEvent: ViewEvent) = viewEvents.postEvent(viewEvent)

    open fun dispatchState(viewState: ViewState) = viewStates.postValue(viewState)

    /** Before the SDK's start, posts a Failure with SDKInitException and gives false. */
    fun started(datastore: BeaconDatastore) = datastore.beaconId.isNotBlank().also {
        if (!it) ViewState.Failure(SDKInitException("Beacon.init has not been called")).postState()
    }

    /** Loading, then [block]'s state or its failure. */
    fun load(datastore: BeaconDatastore, block: suspend () -> ViewState) {
        // When the check fails, Loading is never set and the Failure from started stays current.
        if (!started(datastore)) return
        ViewState.Loading.postState()
        // The block runs on the main dispatcher, and its result or wrapped exception replaces
        // Loading.
        MainScope().launch {
            try {
                block()
            } catch (error: Exception) {
                ViewState.ExceptionFailure(error)
            }.postState()
        }
    }
}
