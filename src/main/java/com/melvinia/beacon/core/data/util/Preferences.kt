/*
 * Checks email format with Android's EMAIL_ADDRESS pattern, and reads preference strings with a
 * missing or null value mapped to the default.
 */
package com.melvinia.beacon.core.data.util

import android.content.SharedPreferences
import android.util.Patterns

internal object EmailValidator {

    fun isValid(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

internal fun SharedPreferences.read(key: String, default: String = ""): String = getString(key, default) ?: default
