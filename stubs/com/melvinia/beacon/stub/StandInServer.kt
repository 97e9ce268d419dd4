package com.melvinia.beacon.stub

import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEnvelopeApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.UnfurledMediaApi
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import com.melvinia.beacon.internal.core.model.BeaconApi
import com.melvinia.beacon.internal.domain.model.ArticleApi
import com.melvinia.beacon.internal.domain.model.AttachmentApi
import com.melvinia.beacon.internal.domain.model.ConversationApi
import com.melvinia.beacon.internal.domain.model.ConversationPreviewApi
import com.melvinia.beacon.internal.domain.model.ThreadApi
import com.melvinia.beacon.internal.domain.model.ThreadsPageApi
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.storage.JsonConverters
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Stand-in for the support service, which cannot be had here: an HTTP server on 127.0.0.1 (port
 * chosen at start) that answers the SDK's calls from what it keeps in memory. Its Kotlin methods
 * play the agents and the help desk.
 */
internal class StandInServer : AutoCloseable {

    private class Chat(val id: String, val customer: UserApi) {
        var agent: UserApi? = null
        val events = mutableListOf<ChatEventApi>()
        var read = 0
    }

    private class Reply(val code: Int, val body: Any? = null)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val chats = ConcurrentHashMap<String, Chat>()
    private val conversations = ConcurrentHashMap<String, Pair<ConversationApi, MutableList<ThreadApi>>>()
    private val articles = ConcurrentHashMap<String, ArticleApi>()
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    val beacons = ConcurrentHashMap<String, BeaconApi>()
    private val ids = AtomicInteger()
    private val json = JsonConverters.adapter(Any::class.java)

    val baseUrl get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            val reply = try {
                answer(exchange)
            } catch (error: NoSuchElementException) {
                Reply(404)
            }
            val bytes = when (val body = reply.body) {
                null -> ByteArray(0)
                is ByteArray -> body
                else -> json.toJson(body).toByteArray()
            }
            exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    override fun close() = http.stop(0)

    fun assignAgent(chatId: String, name: String) =
        UserApi(ids.incrementAndGet(), name, type = UserApi.AGENT).also { chats.getValue(chatId).agent = it }

    fun agentSays(chatId: String, body: String) = chats.getValue(chatId).let { addEvent(it, it.agent!!, body) }

    fun unread(chatId: String) = chats.getValue(chatId).let { it.events.size - it.read }

    fun file(url: String) = files.getValue(url.substringAfterLast('/')).second

    fun startConversation(subject: String) = ids.incrementAndGet().let { number ->
        ConversationApi("conversation-$number", number, subject, "active", Date()).also { conversations[it.id] = it to mutableListOf() }.id
    }

    /**
     * Threads are kept newest first.
     */
    fun addThread(conversationId: String, author: String, body: String, file: Pair<String, ByteArray>? = null): ThreadApi {
        val attachments = listOfNotNull(file?.let { (name, bytes) -> storeFile(name, bytes).let { (id, url) -> AttachmentApi(id, name, url) } })
        return ThreadApi("thread-${ids.incrementAndGet()}", author, body, Date(), attachments)
            .also { conversations.getValue(conversationId).second.add(0, it) }
    }

    fun threads(conversationId: String): List<ThreadApi> = conversations.getValue(conversationId).second

    fun addArticle(title: String, body: String) = "${ids.incrementAndGet()}".also { articles[it] = ArticleApi(it, title, body) }

    private fun answer(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = exchange.requestBody.readBytes()
        fun text() = (json.fromJson(String(body)) as Map<*, *>)["body"] as String?
        val method = exchange.requestMethod
        if (path == listOf("chat")) {
            val chat = chats[query["conversationId"]] ?: newChat()
            return Reply(200, ChatEnvelopeApi(chat.id, chat.customer, chat.agent))
        }
        if (path[0] == "files") return Reply(200, files.getValue(path[1]).second)
        if (path[0] == "articles") return Reply(200, articles.getValue(path[1]))
        if (path[0] == "beacons") return Reply(200, beacons.getValue(path[1]))
        if (path == listOf("conversations")) {
            if (method == "GET") return Reply(200, conversations.keys.map { ConversationPreviewApi(it) })
            val form = JsonConverters.adapter(PreFilledForm::class.java).fromJson(String(body))!!
            val id = startConversation(form.subject).also { addThread(it, form.name.ifEmpty { form.email }, form.message) }
            return Reply(200, conversations.getValue(id).first)
        }
        if (path[0] == "conversations") {
            val (conversation, threads) = conversations.getValue(path[1])
            val page = query["page"]?.toInt() ?: 1
            return when {
                path.size == 2 -> Reply(200, conversation)
                method == "POST" -> Reply(200, addThread(conversation.id, "You", text()!!))
                page < 1 -> Reply(400)
                else -> Reply(200, ThreadsPageApi(threads.drop((page - 1) * PAGE).take(PAGE), page * PAGE < threads.size))
            }
        }
        val chat = chats.getValue(path[1])
        return when {
            method == "GET" && path.size == 3 -> Reply(200, chat.events)
            method == "GET" -> Reply(200, chat.events.first { it.id == path[3] })
            path[2] == "read" -> Reply(204).also { chat.read = chat.events.size }
            method == "PUT" -> Reply(200, addEvent(chat, chat.customer, text(), path[3]))
            else -> {
                val filename = query.getValue("filename")
                val (id, url) = storeFile(filename, body)
                val mimeType = exchange.requestHeaders.getFirst("Content-Type")
                Reply(200, addEvent(chat, chat.customer, null, attachment = ChatAttachmentApi(id, filename, mimeType, url)))
            }
        }
    }

    private companion object {
        const val PAGE = 5
    }

    private fun storeFile(name: String, bytes: ByteArray) =
        "${ids.incrementAndGet()}".let { id -> files[id] = name to bytes; id to "${baseUrl}files/$id" }

    private fun newChat(): Chat {
        val customer = UserApi(ids.incrementAndGet(), "Visitor ${ids.get()}")
        return Chat("chat-${ids.incrementAndGet()}", customer).also { chats[it.id] = it }
    }

    /**
     * Links in a message's text come back as its unfurled media.
     */
    private fun addEvent(chat: Chat, author: UserApi, text: String?, id: String? = null, attachment: ChatAttachmentApi? = null) =
        ChatEventApi(
            id ?: "event-${ids.incrementAndGet()}", author = author, body = text,
            attachments = attachment?.let { listOf(it) },
            unfurledMedia = text?.let { Regex("https?://\\S+").findAll(it).map { link -> UnfurledMediaApi(link.value) }.toList() }
        ).also { event -> synchronized(chat) { chat.events.removeAll { it.id == event.id }; chat.events += event } }
}
