package com.melvinia.beacon.internal.data.extensions

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

internal fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key, null).orEmpty()

/**
 * Emits only values that differ from the last one.
 */
internal val <T> LiveData<T>.distinct: LiveData<T>
    get() = Transformations.distinctUntilChanged(this)
