/*
 * Lists the screen states a reducer can emit, and every Failure, including ExceptionFailure, logs
 * its exception through Timber when it is built.
 */
package com.melvinia.beacon.internal.presentation.mvi.legacy

import com.melvinia.beacon.SDKInitException
import timber.log.Timber

internal interface ViewState {
    object Idle : ViewState
    object Loading : ViewState
    object Ready : ViewState
    object Dismissed : ViewState

    open class Failure(val exception: Throwable) : ViewState {

        init {
            Timber.e(exception)
        }

        fun isSdkInitException(): Boolean {
            return exception is SDKInitException
        }
    }

    class ExceptionFailure(
        error: Throwable
    ) : Failure(error)
}
