/*
 * Adds a preferences read that falls back to an empty string, and a LiveData view that skips any
 * value equal to the previous one.
 */
package com.melvinia.beacon.internal.data.extensions

import android.content.SharedPreferences
import com.melvinia.beacon.core.data.util.read
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations

internal fun SharedPreferences.getStringOrEmpty(key: String): String = read(key)

internal val <T> LiveData<T>.distinct: LiveData<T>
    get() = Transformations.distinctUntilChanged(this)
