/*
 * Stores the active conversation's envelope and its users locally and serves them back. The
 * conversation id in ChatDatastore is overwritten by storeChatEnvelope and read by every lookup
 * and update. Any source other than CACHE fetches from the API and passes the response through
 * storeChatEnvelope, so a remote read also refreshes the local copy.
 */
package com.melvinia.beacon.chat.repository

import com.melvinia.beacon.core.domain.chat.ChatSource
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDAO
import com.melvinia.beacon.internal.data.local.db.ChatEnvelopeDB
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.local.db.UserDB
import com.melvinia.beacon.internal.data.remote.chat.ChatApiClient
import com.melvinia.beacon.internal.data.remote.chat.ChatApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi

internal class ChatRepository(
    private val apiClient: ChatApiClient,
    private val datastore: ChatDatastore,
    private val dao: ChatEnvelopeDAO,
    private val userRepository: UserRepository,
    private val mapper: ChatEventMapper
) {

    @Throws(ChatApiException::class)
    suspend fun getChatEnvelope(source: ChatSource): ChatEnvelopeDB? {
        return when (source) {
            // Returns null when no envelope is stored under the current id; every other source
            // goes to the network and may throw ChatApiException.
            ChatSource.CACHE -> loadChatEnvelope(datastore.conversationId)
            else -> fetchRemoteChatEnvelope()
        }
    }

    suspend fun storeChatEnvelope(envelope: ChatEnvelopeApi): ChatEnvelopeDB {
        // Set first, so later reads and agent updates that look up datastore.conversationId find
        // this envelope.
        datastore.conversationId = envelope.id
        userRepository.saveUser(envelope.customer)
        envelope.agent?.let { userRepository.saveUser(it) }
        val db = mapper.toChatEnvelopeDB(envelope)
        dao.insert(db)
        return db
    }

    suspend fun updateConversationAgent(user: UserApi) {
        // A user without an id leaves both the user store and the envelope untouched.
        val userId = user.id?.toLong() ?: return
        userRepository.saveUser(user)
        dao.updateAgent(userId, datastore.conversationId)
    }

    @Throws(ChatApiException::class)
    private suspend fun fetchRemoteChatEnvelope(): ChatEnvelopeDB {
        val response = apiClient.fetchChatEnvelope(datastore.conversationId)
        return storeChatEnvelope(response)
    }

    private fun loadChatEnvelope(conversationId: String): ChatEnvelopeDB? {
        return dao.loadChatDB(conversationId)
    }

    suspend fun getAgent(): UserDB? {
        val conversation = loadChatEnvelope(datastore.conversationId)
        // Null when no envelope is stored or the envelope has no agent yet.
        return conversation?.agentId?.let { id ->
            userRepository.getUser(id)
        }
    }

    suspend fun getCustomer(): UserDB {
        // Without a stored envelope the placeholder customer is returned instead of null.
        val conversation = loadChatEnvelope(datastore.conversationId)
            ?: return DefaultUsers.PLACEHOLDER_CUSTOMER_DB
        return userRepository.getUser(conversation.customerId)
    }

    suspend fun getCustomerApi(): UserApi {
        // Falls back to the placeholder API customer when the mapper returns null.
        return mapper.toUserApi(getCustomer(), false) ?: DefaultUsers.PLACEHOLDER_CUSTOMER_API
    }
}
