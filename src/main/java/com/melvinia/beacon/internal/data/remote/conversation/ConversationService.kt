/*
 * Declares the Retrofit calls for beacon config, email conversations, their threads and replies,
 * file downloads and articles. Every call but download resolves against the baseUrl given to
 * Beacon.init.
 */
package com.melvinia.beacon.internal.data.remote.conversation

import com.melvinia.beacon.internal.core.model.BeaconApi
import com.melvinia.beacon.internal.domain.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.ThreadApi
import com.melvinia.beacon.internal.domain.model.ThreadsPageApi
import com.melvinia.beacon.model.PreFilledForm
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

internal interface ConversationService {
    @GET("beacons/{id}")
    suspend fun beacon(@Path("id") id: String): BeaconApi

    @GET("conversations")
    suspend fun conversations(): List<ConversationPreviewApi>

    @POST("conversations")
    suspend fun send(@Body message: PreFilledForm): ConversationApi

    @GET("conversations/{id}")
    suspend fun conversation(@Path("id") id: String): ConversationApi

    /**
     * Pages are requested by number, and the response says whether more pages follow.
     */
    @GET("conversations/{id}/threads")
    suspend fun threads(@Path("id") id: String, @Query("page") page: Int): ThreadsPageApi

    /**
     * The reply is sent as a JSON object built from the map.
     */
    @POST("conversations/{id}/threads")
    suspend fun reply(@Path("id") id: String, @Body reply: Map<String, String>): ThreadApi

    @GET
    suspend fun download(@Url url: String): ResponseBody

    @GET("articles/{id}")
    suspend fun article(@Path("id") id: String): ArticleApi
}
