package com.melvinia.beacon.internal.data.extensions

import android.content.SharedPreferences

internal fun SharedPreferences.getStringOrEmpty(key: String): String = getString(key, null).orEmpty()
