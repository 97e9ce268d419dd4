/*
 * Turns actions plus the current state into new states and events, and postState is shorthand for
 * setState.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LiveData

internal interface ViewStateReducer : EventEmitter, LifecycleObserver {

    val defaultState: ViewState

    val states: LiveData<ViewState>

    fun setState(state: ViewState)

    fun dispatch(action: ViewAction, state: ViewState)

    fun ViewState.postState() = setState(this)
}
