/*
 * Gives Moshi one extra factory, which reads and writes java.util.Date as RFC 3339 text and
 * returns null for every other type.
 */
package com.melvinia.beacon.internal.core.model.adapter

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import java.util.Date

internal object BeaconCoreMoshiAdapters {

    fun get(): List<JsonAdapter.Factory> = listOf(
        JsonAdapter.Factory { type, _, _ -> if (type == Date::class.java) Rfc3339DateJsonAdapter() else null }
    )
}
