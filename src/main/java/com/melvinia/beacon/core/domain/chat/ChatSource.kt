package com.melvinia.beacon.core.domain.chat

/**
 * Where chat data is read from: the device's store, or the chat service.
 */
internal enum class ChatSource { CACHE, REMOTE }
