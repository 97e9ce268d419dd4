/*
 * Persists unsent message text per conversation id in private SharedPreferences. Every save or
 * clear reads the whole stored map, changes one entry and writes the map back, so each call
 * rewrites all drafts. A conversation with no entry reads as DEFAULT_DRAFT, an empty string.
 */
package com.melvinia.beacon.draft

import android.content.Context
import com.melvinia.beacon.core.data.JsonConverterProvider
import com.melvinia.beacon.storage.JsonConverters
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty

internal class DraftDatastore(
    context: Context,
    private val parser: JsonConverterProvider
) {

    private val preferences = context.getSharedPreferences(PREF_DRAFT, Context.MODE_PRIVATE)

    fun getDraft(conversationId: String): String {
        return loadDrafts()[conversationId] ?: DEFAULT_DRAFT
    }

    fun saveDraft(conversationId: String, draft: String) {
        val draftMap = loadDrafts()
        draftMap[conversationId] = draft
        saveDrafts(draftMap)
    }

    fun hasDraft(conversationId: String): Boolean {
        // An entry saved as empty text still exists in the map but reports no draft here.
        return getDraft(conversationId).isNotEmpty()
    }

    fun clearDraft(conversationId: String) {
        val draftMap = loadDrafts()
        draftMap.remove(conversationId)
        saveDrafts(draftMap)
    }

    // All drafts are kept as one JSON map of conversation id to draft text.
    private fun loadDrafts(): MutableMap<String, String> {
        val json = preferences.getStringOrEmpty(PREF_DRAFT)
        // A blank stored value yields an empty map without parsing anything.
        val draftJson = if (json.isBlank()) {
            null
        } else {
            JsonConverters.adapterWithTypeArgs(Map::class.java, String::class.java, String::class.java)
                .fromJson(json) as Map<String, String>?
        }
        return (draftJson ?: emptyMap()).toMutableMap()
    }

    private fun saveDrafts(drafts: MutableMap<String, String>) {
        // apply updates the preferences in memory at once and writes to disk in the background, so
        // the caller does not wait.
        preferences.edit()
            .putString(PREF_DRAFT, JsonConverters.adapterWithTypeArgs(Map::class.java, String::class.java, String::class.java).toJson(drafts))
            .apply()
    }

    companion object {
        const val DEFAULT_DRAFT = ""
        private const val PREF_DRAFT = "com.melvinia.beacon.prefs.draft"
    }
}
