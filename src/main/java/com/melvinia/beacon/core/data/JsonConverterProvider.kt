/*
 * Hides the JSON library behind a Retrofit converter factory and per-class codecs that parse
 * strings or okio streams and write strings.
 */
package com.melvinia.beacon.core.data

import okio.BufferedSource
import retrofit2.Converter

internal interface JsonConverterProvider {

    fun getConverterFactory(): Converter.Factory

    fun <T> adapter(type: Class<T>): JsonCodec<T>
}

internal interface JsonCodec<T> {

    fun fromJson(json: String): T?

    fun fromJson(source: BufferedSource): T?

    fun toJson(value: T): String
}
