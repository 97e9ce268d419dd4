/*
 * Declares the chat REST endpoints and a client that calls them. Event fetches and markAllRead
 * take the chat id from ChatDatastore at call time. sendMessage and uploadAttachment take it as an
 * argument instead.
 */
package com.melvinia.beacon.internal.data.remote.chat

import android.net.Uri
import com.melvinia.beacon.chat.repository.ChatDatastore
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.File

internal interface ChatService {
    @GET("chat")
    suspend fun envelope(@Query("conversationId") conversationId: String): ChatEnvelopeApi

    @GET("chats/{chatId}/events")
    suspend fun events(@Path("chatId") chatId: String): List<ChatEventApi>

    @GET("chats/{chatId}/events/{eventId}")
    suspend fun event(@Path("chatId") chatId: String, @Path("eventId") eventId: String): ChatEventApi

    @POST("chats/{chatId}/read")
    suspend fun markAllRead(@Path("chatId") chatId: String): Response<Unit>

    /**
     * A PUT keyed by an event id the caller supplies; the body is a JSON object with one body
     * field.
     */
    @PUT("chats/{chatId}/events/{eventId}")
    suspend fun sendMessage(@Path("chatId") chatId: String, @Path("eventId") eventId: String, @Body message: Map<String, String?>): ChatEventApi

    /**
     * Sends the file as the raw request body and the file name as a query parameter.
     */
    @POST("chats/{chatId}/attachments")
    suspend fun upload(@Path("chatId") chatId: String, @Query("filename") filename: String, @Body file: RequestBody): ChatEventApi
}

/**
 * The chat service's calls for the current chat; every failure comes out as ChatApiException.
 */
internal class ChatApiClient(private val service: ChatService, private val datastore: ChatDatastore) {

    suspend fun fetchChatEnvelope(conversationId: String) = call { service.envelope(conversationId) }

    suspend fun getChatEvents() = call { service.events(datastore.chatId()) }

    suspend fun getChatEvent(id: String) = call { service.event(datastore.chatId(), id) }

    suspend fun markAllRead() {
        // A Response return does not throw on an error status, so the error is thrown here as
        // HttpException for call to wrap.
        call { service.markAllRead(datastore.chatId()).also { if (!it.isSuccessful) throw retrofit2.HttpException(it) } }
    }

    suspend fun sendMessage(chatId: String, eventId: String, body: String?) =
        call { service.sendMessage(chatId, eventId, mapOf("body" to body)) }

    suspend fun uploadAttachment(chatId: String, attachment: ChatAttachmentApi) = call {
        // A null localUri, or a URI with no path, throws here inside call, so it also comes out as
        // ChatApiException. A null or unparseable mimeType sends the body with no content type.
        val file = File(Uri.parse(attachment.localUri).path!!)
        service.upload(chatId, attachment.filename, file.asRequestBody(attachment.mimeType?.toMediaTypeOrNull()))
    }

    /**
     * Inline, so the suspend service calls in the lambda run in the caller's coroutine.
     */
    private inline fun <T> call(request: () -> T): T = try {
        request()
    } catch (error: Exception) {
        throw ChatApiException(error)
    }
}
