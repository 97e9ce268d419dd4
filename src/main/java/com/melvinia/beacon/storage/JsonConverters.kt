/*
 * Builds one shared Moshi instance and exposes it two ways: as a Retrofit converter factory for
 * network bodies, and as per-type codecs that read and write JSON strings or streams. Both use the
 * same adapters, so a type is encoded the same way over the network and in storage.
 */
package com.melvinia.beacon.storage

import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.melvinia.beacon.core.data.JsonCodec
import com.melvinia.beacon.core.data.JsonConverterProvider
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.io.IOException

import okio.BufferedSource

import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory

internal object JsonConverters : JsonConverterProvider {

    private val moshi: Moshi = Moshi.Builder()
        .apply {
            // These adapters are added before the reflection factory, so Moshi tries them first
            // and KotlinJsonAdapterFactory handles only the types they don't cover.
            BeaconCoreMoshiAdapters.get().forEach { add(it) }
        }
        .add(KotlinJsonAdapterFactory())
        .build()

    private val converterFactory: Converter.Factory = MoshiConverterFactory.create(moshi)

    override fun getConverterFactory(): Converter.Factory = converterFactory

    fun <T> adapterWithTypeArgs(type: Class<T>, vararg typeArguments: Class<*>): MoshiJsonCodec<T> =
        MoshiJsonCodec(type, *typeArguments)

    override fun <T> adapter(type: Class<T>): MoshiJsonCodec<T> = MoshiJsonCodec(type)

    class MoshiJsonCodec<T> constructor(
        clazz: Class<T>,
        vararg typeArguments: Class<*>
    ) : JsonCodec<T> {

        // With type arguments the target type is parameterized, so (Map, String, String) gives
        // Map<String, String>; without them the raw class is used.
        private val adapter: JsonAdapter<T> =
            if (typeArguments.isEmpty()) {
                moshi.adapter(clazz)
            } else {
                moshi.adapter(Types.newParameterizedType(clazz, *typeArguments))
            }

        override fun fromJson(json: String): T? = adapter.fromJson(json)

        @Throws(IOException::class)
        override fun fromJson(source: BufferedSource): T? = adapter.fromJson(source)

        override fun toJson(value: T): String = adapter.toJson(value)

    }
}
