/*
 * Exercises the chat data layer: ChatRepository for the chat envelope, the customer and the agent,
 * and ChatSyncRepository for events stored locally and exchanged with the server. Suspend calls
 * run through io, which blocks the test thread on Dispatchers.IO. Stored events are read through
 * the LiveData from observeChatEvents, which needs the main looper idled by settle. Most tests
 * first fetch the envelope from REMOTE, because that call stores the conversation id that sends,
 * receives and agent lookups use.
 */
package com.melvinia.beacon.chat

import androidx.lifecycle.LiveData
import com.melvinia.beacon.SdkTest
import com.melvinia.beacon.chat.repository.ChatDatastore
import com.melvinia.beacon.chat.repository.ChatRepository
import com.melvinia.beacon.chat.repository.ChatSyncRepository
import com.melvinia.beacon.core.domain.chat.ChatSource
import com.melvinia.beacon.internal.data.local.db.ChatEventDao
import com.melvinia.beacon.internal.data.local.db.DefaultUsers
import com.melvinia.beacon.internal.data.remote.chat.ChatApiException
import com.melvinia.beacon.internal.data.remote.chat.ChatAttachmentApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.FAILED
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.RECEIVED
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.SENT
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.SUBJECT
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.TO_UPLOAD
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus.WAITING_CHAT_CREATION
import com.melvinia.beacon.internal.data.remote.chat.UserApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class ChatRepositoryTest : SdkTest() {

    private val chat by lazy { get<ChatRepository>() }
    private val sync by lazy { get<ChatSyncRepository>() }
    /**
     * Read afresh on each use, because tests overwrite the stored conversation id.
     */
    private val chatId get() = get<ChatDatastore>().conversationId

    private fun <T> io(block: suspend () -> T) = runBlocking(Dispatchers.IO) { block() }

    /**
     * Observes forever, idles until a value arrives, and returns the latest one. The observer is
     * never removed, so it stays attached for the rest of the test.
     */
    private fun <T> LiveData<T>.await(): T {
        val values = mutableListOf<T>()
        observeForever { values += it }
        settle { values.isNotEmpty() }
        return values.last()
    }

    /**
     * Returns null when no stored event has the id; the tests rely on this to show that an event
     * was replaced or never stored.
     */
    private fun stored(id: String): ChatEventDao.EventFull? = sync.observeChatEvents().await().firstOrNull { it.event.id == id }

    @Test
    fun theEnvelopeIsFetchedStoredAndReadFromTheCache() = io<Unit> {
        // Before any remote fetch, the cache holds no envelope and the customer is the placeholder
        // row.
        assertNull(chat.getChatEnvelope(ChatSource.CACHE))
        assertEquals(DefaultUsers.PLACEHOLDER_CUSTOMER_DB, chat.getCustomer())

        val envelope = chat.getChatEnvelope(ChatSource.REMOTE)!!
        // The REMOTE fetch stores both the envelope and its id, so the CACHE read returns an equal
        // envelope and the datastore holds the same id.
        assertEquals(envelope.id to envelope, chatId to chat.getChatEnvelope(ChatSource.CACHE))
        assertEquals(envelope.customerId, chat.getCustomerApi().id!!.toLong())
        assertTrue(chat.getCustomer().name!!.startsWith("Visitor") && chat.getAgent() == null)

        // An agent assigned on the server appears only after another REMOTE fetch; until then the
        // local agent stays null.
        server.assignAgent(chatId, "Bob")
        assertNull(chat.getAgent())
        chat.getChatEnvelope(ChatSource.REMOTE)
        assertEquals("Bob", chat.getAgent()!!.name)

        // An agent-typed user with an id replaces the agent. A user with a null id and no type
        // leaves it unchanged, so the first user's name remains.
        chat.updateConversationAgent(UserApi(99, "Cy", type = UserApi.AGENT))
        chat.updateConversationAgent(UserApi(null, "Nobody"))
        assertEquals("Cy", chat.getAgent()!!.name)
    }

    @Test
    fun aTextEventIsSentAndAnAttachmentReplacedByTheServersEvent() {
        io {
            chat.getChatEnvelope(ChatSource.REMOTE)
            // The status argument decides what happens. TO_UPLOAD sends the event and stores it as
            // SENT. RECEIVED stores the event as given without sending it, so the server's list
            // holds only e1.
            sync.sendEvent(ChatEventApi("e1", body = "Hi"), TO_UPLOAD)
            sync.sendEvent(ChatEventApi("e2", body = "Kept here"), RECEIVED)
        }
        assertEquals(SENT to RECEIVED, stored("e1")!!.event.status to stored("e2")!!.event.status)
        assertEquals(listOf("e1"), io { sync.fetchChatEvents() }.map { it.id })

        val file = File.createTempFile("photo", ".txt").apply { writeText("pixels") }
        val local = ChatAttachmentApi("local-1", "photo.txt", "text/plain", localUri = file.toURI().toString())
        // After upload the local row e3 is gone. The server's copy, last in the fetched list, is
        // stored in its place, keeping the attachment's local URI and file name and adding a
        // server URL whose file holds the uploaded bytes.
        io { sync.sendEvent(ChatEventApi("e3", attachments = listOf(local)), TO_UPLOAD) }
        assertNull(stored("e3"))
        val uploaded = io { sync.fetchChatEvents() }.last()
        val attachment = stored(uploaded.id)!!.attachments.single()
        assertEquals(file.toURI().toString() to "photo.txt", attachment.localUri to attachment.filename)
        assertEquals("pixels", String(server.file(attachment.url!!)))
    }

    @Test
    fun aFailedSendIsMarkedFailedAndCanBeResent() {
        val started = io { chat.getChatEnvelope(ChatSource.REMOTE)!!.id }
        // Pointing the stored conversation id at an id the server lacks makes the send throw
        // ChatApiException, and the event is still kept, with FAILED status.
        get<ChatDatastore>().conversationId = "unknown"
        assertThrows(ChatApiException::class.java) { io { sync.sendEvent(ChatEventApi("e1", body = "Hi"), FAILED) } }
        assertEquals(FAILED, stored("e1")!!.event.status)

        get<ChatDatastore>().conversationId = started
        // With the real id restored, reloadEvent resends the stored event and it becomes SENT.
        io { sync.reloadEvent("e1") }
        assertEquals(SENT, stored("e1")!!.event.status)
    }

    @Test
    fun receivedEventsAreStoredWithAuthorAndMediaButTypingEventsWithout() {
        io { chat.getChatEnvelope(ChatSource.REMOTE) }
        server.assignAgent(chatId, "Bob")
        // A received event is stored as RECEIVED, with the assigned agent as its author and one
        // unfurled media entry per link in the body.
        val said = server.agentSays(chatId, "See https://example.com/help")
        io { sync.receiveEvent(said.id) }
        with(stored(said.id)!!) {
            assertEquals(RECEIVED to "Bob", event.status to author!!.name)
            assertEquals(listOf("https://example.com/help"), unfurledMedia.map { it.url })
        }

        // Typing events are stored without their attachments.
        io { sync.upsertEvent(ChatEventApi("t1", ChatEventApi.TYPING, attachments = listOf(ChatAttachmentApi("a1", "x.png"))), RECEIVED) }
        assertTrue(stored("t1")!!.attachments.isEmpty())
        // saveEvent stores its third argument as the event's data field.
        io { sync.saveEvent(ChatEventApi("t1", ChatEventApi.TYPING, body = "..."), RECEIVED, "typing") }
        assertEquals("..." to "typing", stored("t1")!!.event.let { it.body to it.data })

        // The agent's message counts as one unread on the server until markAllRead.
        assertEquals(1, server.unread(chatId))
        io { sync.markAllRead() }
        assertEquals(0, server.unread(chatId))
    }

    @Test
    fun storedEventsAreObservedQueriedAndCleared() {
        val bot = UserApi(5, "Helper", type = UserApi.HELPBOT)
        io {
            sync.upsertEvent(ChatEventApi("m1", body = "Hi"), SENT)
            sync.upsertEvent(ChatEventApi("m2", author = bot, body = "Bot"), RECEIVED)
            sync.upsertEvent(ChatEventApi("w1", body = "Later"), WAITING_CHAT_CREATION)
            sync.upsertEvent(ChatEventApi("s1", body = "Subject"), SUBJECT)
        }
        // Of the four events only m1 is counted: m2's author is typed HELPBOT, and the waiting and
        // subject events are left out too.
        assertEquals(listOf(1, listOf("w1"), "s1", true),
            io { listOf(sync.countNonHelpbotMessages(), sync.loadWaitingChatEvents().map { it.id }, sync.loadSubjectEvent()!!.id, sync.hasEvent("m1")) })

        val emissions = mutableListOf<List<ChatEventDao.EventFull>>()
        sync.observeChatEvents().observeForever { emissions += it }
        // updateAuthor links m1 to user 5, the bot stored with m2, and the observed list emits
        // again with that author.
        io { sync.updateAuthor("m1", 5) }
        settle { emissions.lastOrNull()?.any { it.event.id == "m1" && it.author?.name == "Helper" } == true }
        val seen = emissions.size
        io { chat.updateConversationAgent(UserApi(77, "Zed")) } // a user no event has: the same events
        // settle { false } always ends in error after its full wait; runCatching swallows the
        // error, so this just idles long enough for any late emission to show up before the count
        // is compared.
        runCatching { settle { false } }
        assertEquals(seen, emissions.size)
        // Changing m1's last-modified value alone is enough to make the list emit again.
        io { sync.updateLastModified("m1") }
        settle { emissions.size > seen }

        // deleteEvent removes a single event; deleteAllEvents removes the rest, including the
        // subject event.
        assertFalse(io { sync.deleteEvent("m1"); sync.hasEvent("m1") })
        assertNull(io { sync.deleteAllEvents(); sync.loadSubjectEvent() })
    }
}
