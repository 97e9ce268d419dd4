/*
 * Defines the Room schema for chat: users, chat envelopes, chat events, attachments and unfurled
 * media, with a DAO for each and BeaconDatabase tying them together. Events point at users by
 * authorId, and attachments and media point at events by eventId. No foreign keys are declared, so
 * deleting a row never removes related rows. EventFull rebuilds an event with its author,
 * attachments and media for ChatEventMapper.
 */
package com.melvinia.beacon.internal.data.local.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Relation
import androidx.room.RoomDatabase
import androidx.room.Transaction
import androidx.room.Upsert
import com.melvinia.beacon.internal.data.remote.chat.ChatEventApi
import com.melvinia.beacon.internal.data.remote.chat.ChatEventStatus
import com.melvinia.beacon.internal.data.remote.chat.UserApi

@Entity(tableName = "users")
internal data class UserDB(@PrimaryKey val id: Long, val name: String?, val photo: String?, val type: String)

@Entity(tableName = "chat_envelopes")
internal data class ChatEnvelopeDB(@PrimaryKey val id: String, val customerId: Long, val agentId: Long?)

@Entity(tableName = "chat_events")
internal data class ChatEventDB(
    @PrimaryKey val id: String,
    val authorId: Long?,
    val type: String,
    val body: String?,
    val status: ChatEventStatus,
    val createdAt: Long,
    val data: String? = null,
    val lastModified: Long = 0
)

@Entity(tableName = "attachments")
internal data class AttachmentDB(
    @PrimaryKey val id: String,
    val eventId: String,
    val filename: String,
    val mimeType: String?,
    val url: String?,
    val localUri: String?
)

/**
 * The key is the pair of eventId and url, so the same link upserted twice for one event stays one
 * row.
 */
@Entity(tableName = "unfurled_media", primaryKeys = ["eventId", "url"])
internal data class UnfurledMediaDB(val eventId: String, val url: String, val title: String?)

internal object DefaultUsers {
    val PLACEHOLDER_CUSTOMER_DB = UserDB(0, null, null, UserApi.CUSTOMER)
    val PLACEHOLDER_CUSTOMER_API = UserApi(0)
}

@Dao
internal interface UserDao {
    @Upsert
    suspend fun upsert(user: UserDB)

    @Query("SELECT * FROM users WHERE id = :id")
    suspend fun getUser(id: Long): UserDB?
}

@Dao
internal interface ChatEnvelopeDAO {
    @Upsert
    suspend fun insert(envelope: ChatEnvelopeDB)

    @Query("UPDATE chat_envelopes SET agentId = :agentId WHERE id = :conversationId")
    suspend fun updateAgent(agentId: Long, conversationId: String)

    /**
     * Not suspend, so a call on the main thread fails, because the builder in Beacon does not
     * allow main-thread queries.
     */
    @Query("SELECT * FROM chat_envelopes WHERE id = :conversationId")
    fun loadChatDB(conversationId: String): ChatEnvelopeDB?
}

@Dao
internal abstract class ChatEventDao {

    /**
     * Room fills author by matching authorId to users.id, giving null when there is no match. The
     * two lists hold the rows whose eventId equals this event's id.
     */
    data class EventFull(
        @Embedded val event: ChatEventDB,
        @Relation(parentColumn = "authorId", entityColumn = "id") val author: UserDB?,
        @Relation(parentColumn = "id", entityColumn = "eventId") val attachments: List<AttachmentDB>,
        @Relation(parentColumn = "id", entityColumn = "eventId") val unfurledMedia: List<UnfurledMediaDB>
    )

    @Transaction
    @Query("SELECT * FROM chat_events ORDER BY createdAt")
    abstract fun observeChatEventsWithAuthor(): LiveData<List<EventFull>>

    @Transaction
    @Query("SELECT * FROM chat_events WHERE id = :eventId")
    abstract suspend fun getEventWithAuthor(eventId: String): EventFull

    /**
     * Returns oldest first, so events in the given status come back in creation order.
     */
    @Query("SELECT * FROM chat_events WHERE status = :status ORDER BY createdAt")
    abstract suspend fun loadChatEventsByStatus(status: ChatEventStatus): List<ChatEventDB>

    @Query("SELECT COUNT(*) FROM chat_events WHERE id = :eventId")
    abstract suspend fun countWithId(eventId: String): Int

    /**
     * Counts messages with status SENT or RECEIVED whose author is not a helpbot. For example, a
     * sent customer message, a received helpbot reply and a failed agent message give 1.
     */
    suspend fun countSendOrReceivedMessagesNotFromHelpbot() =
        countMessages(ChatEventApi.MESSAGE, listOf(ChatEventStatus.SENT, ChatEventStatus.RECEIVED), UserApi.HELPBOT)

    /**
     * The LEFT JOIN keeps events that have no author, or whose author is missing from users. Their
     * u.type is NULL, which the last condition counts.
     */
    @Query(
        "SELECT COUNT(*) FROM chat_events e LEFT JOIN users u ON u.id = e.authorId " +
            "WHERE e.type = :type AND e.status IN (:statuses) AND (u.type IS NULL OR u.type != :botType)"
    )
    abstract suspend fun countMessages(type: String, statuses: List<ChatEventStatus>, botType: String): Int

    @Upsert
    abstract suspend fun upsert(event: ChatEventDB)

    @Query("UPDATE chat_events SET status = :status WHERE id = :eventId")
    abstract suspend fun updateStatus(eventId: String, status: ChatEventStatus)

    @Query("UPDATE chat_events SET authorId = :authorId WHERE id = :id")
    abstract suspend fun updateAuthor(id: String, authorId: Long)

    /**
     * Stamps the current wall-clock time in milliseconds; the write also makes observers of
     * chat_events query again.
     */
    suspend fun updateLastModified(eventId: String) = setLastModified(eventId, System.currentTimeMillis())

    @Query("UPDATE chat_events SET lastModified = :time WHERE id = :eventId")
    abstract suspend fun setLastModified(eventId: String, time: Long)

    /**
     * Rewrites the row in place. Replacing createdAt with updatedAt moves the event within every
     * createdAt ordering.
     */
    @Query(
        "UPDATE chat_events SET body = :body, createdAt = :updatedAt, type = :type, status = :status, data = :data " +
            "WHERE id = :eventId"
    )
    abstract suspend fun updateIsTypingEvent(eventId: String, body: String?, updatedAt: Long, type: String, status: ChatEventStatus, data: String)

    @Query("DELETE FROM chat_events WHERE id = :eventId")
    abstract suspend fun deleteEvent(eventId: String)

    /**
     * Clears events only; attachments, media, users and envelopes stay.
     */
    @Query("DELETE FROM chat_events")
    abstract suspend fun deleteAllRows()
}

@Dao
internal interface AttachmentDao {
    @Upsert
    suspend fun insertAttachment(attachment: AttachmentDB)

    @Query("DELETE FROM attachments WHERE id = :id")
    suspend fun delete(id: String)

    @Query("UPDATE attachments SET localUri = :localUri WHERE id = :id")
    suspend fun updateLocalUri(id: String, localUri: String?)
}

@Dao
internal interface UnfurledMediaDao {
    @Upsert
    suspend fun upsert(media: UnfurledMediaDB)
}

/**
 * Version 1 has no migrations, so changing an entity without a higher version and a migration
 * makes Room fail when it opens the database.
 */
@Database(
    entities = [UserDB::class, ChatEnvelopeDB::class, ChatEventDB::class, AttachmentDB::class, UnfurledMediaDB::class],
    version = 1,
    exportSchema = false
)
internal abstract class BeaconDatabase : RoomDatabase() {
    abstract fun userDao(): UserDao
    abstract fun chatEnvelopeDao(): ChatEnvelopeDAO
    abstract fun chatEventDao(): ChatEventDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun unfurledMediaDao(): UnfurledMediaDao
}
