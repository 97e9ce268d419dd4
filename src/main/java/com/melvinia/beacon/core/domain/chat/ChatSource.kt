/*
 * Two-valued tag for chat data: CACHE or REMOTE.
 */
package com.melvinia.beacon.core.domain.chat

internal enum class ChatSource { CACHE, REMOTE }
