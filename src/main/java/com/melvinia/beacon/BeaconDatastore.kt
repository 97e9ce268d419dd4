/*
 * Declares the persisted state Beacon reads and writes: the beacon and app ids, the user's email
 * and name, the server config with overrides, chat and contact form options, agents, drafts, the
 * push token, and user and session attributes. Beacon.kt binds it as a single PrefsBeaconDatastore
 * built on the application context, so every holder shares one instance.
 */
package com.melvinia.beacon

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle

internal interface BeaconDatastore {
    /**
     * Written by Beacon.init as soon as the Koin graph has started.
     */
    var beaconId: String
    var appId: String
    var email: String
    var name: String?
    val beaconUser: BeaconUser
    val configWithOverrides: BeaconConfigApi
    val authType: BeaconAuthType
    val chatConfig: ChatConfigApi
    val chatEnabled: Boolean
    val contactFormOptions: ContactFormConfigApi
    var agents: List<BeaconAgent>
    var shouldIdentifyCustomer: Boolean
    val isVisitor: Boolean
    var logsEnabled: Boolean
    val companyName: String
    val installId: String
    val enablePreviousMessages: Boolean
    var hasPreviousConversations: Boolean
    val docsEnabled: Boolean
    val messagingEnabled: Boolean
    val overrideMessagingEnabled: Boolean
    var suggestionArticles: List<SuggestedArticle>
    var preFilledForm: PreFilledForm
    var signature: String
    var contactFormDraft: PreFilledForm
    var pushToken: String
    var pushTokenRegistered: Boolean
    var showPrefilledCustomFields: Boolean
    var userAttributes: Map<String, String>
    /**
     * Unlike userAttributes, this map is mutable, so anyone holding it can change entries in
     * place.
     */
    var sessionAttributes: MutableMap<String, String>

    fun setRawConfig(value: BeaconConfigApi)
    fun setOverrideMessagingEnabled(enable: Boolean)
    fun setOverrideDocsEnabled(enable: Boolean)
    fun setOverrideChatEnabled(enable: Boolean)
    fun setBeaconConfigOverrides(value: BeaconConfigOverrides)
    fun clearContactFormDraft()
    fun clearPrefilledForm()
    fun clearSessionAttributes()
    fun clear()
    fun login(email: String, name: String?)
    fun logout()
    fun userHasEmail(): Boolean
    fun addSpecialAttributes(company: String?, jobTitle: String?, avatarURL: String?)
}
