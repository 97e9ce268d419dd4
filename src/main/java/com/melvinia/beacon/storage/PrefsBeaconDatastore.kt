/*
 * Stores session, user identity and fetched configuration in one private SharedPreferences file.
 * Scalars go in directly, while lists, maps and config objects go in as JSON through
 * JsonConverters. Construction first makes sure an install id exists and then runs the SDK version
 * check. The effective config is not cached: each read merges the stored raw config with the
 * stored overrides, and every JSON-backed getter re-reads and re-parses its key. Most user-field
 * setters go through saveStringAndIdentify, which also sets the identification flag, and login and
 * logout rewrite those fields as a group.
 */
package com.melvinia.beacon.storage

import android.content.Context
import android.content.SharedPreferences

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides

import com.melvinia.beacon.core.data.util.EmailValidator
import com.melvinia.beacon.core.data.util.read

import java.util.HashMap
import java.util.UUID

import timber.log.Timber

/**
 * SharedPrefs implementation of BeaconDatastore
 */
internal class PrefsBeaconDatastore internal constructor(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeMapCleaner = SessionAttributeMapCleaner(),
    private val userSpecialAttributesValidator: UserSpecialAttributesValidator = UserSpecialAttributesValidator(AttributeValidator.create()),
    private val sdkUpgradeCallback: SdkUpgradeCallback = NoOpSdkUpgradeCallback()
) : BeaconDatastore {
    /**
     * Every property below shares this file, and clear() wipes it all at once.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE)

    /**
     * This block must stay below the prefs declaration so prefs is initialized when it runs.
     * Because ensureInstallId runs before checkSdkUpgrade, an upgrade callback that receives this
     * instance can already read an install id.
     */
    init {
        ensureInstallId()
        checkSdkUpgrade()
    }

    /**
     * These keys are the on-disk format: renaming a key leaves its stored value unreachable.
     */
    companion object {
        private const val BEACON_CONFIG = "com.melvinia.beacon.CONFIG"
        private const val SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"
        private const val APP_ID = "com.melvinia.beacon.APP_ID"
        private const val EMAIL = "com.melvinia.beacon.EMAIL"
        private const val NAME = "com.melvinia.beacon.NAME"
        private const val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
        private const val HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        /**
         * This key backs suggestionArticles even though its name differs from the property's name.
         */
        private const val ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        private const val COMPANY = "com.melvinia.beacon.COMPANY"
        private const val JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
        private const val AVATAR = "com.melvinia.beacon.AVATAR"
        private const val AGENTS = "com.melvinia.beacon.AGENTS"
        private const val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
        private const val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
        private const val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"

        private const val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
        private const val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"

        private const val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        private const val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
        private const val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
        private const val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        private const val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        private const val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    }

    /**
     * Marks the customer as one to be identified.
     */
    private fun enableCustomerIdentification() {
        shouldIdentifyCustomer = true
    }

    /**
     * Written with apply(), so the new value is visible in memory at once and reaches disk in the
     * background.
     */
    private fun saveSdkVersion(sdkVersion: SdkVersion) = prefs
        .edit()
        .putString(SDK_VERSION, sdkVersion.value)
        .apply()

    /**
     * When no version is stored, as on a fresh install or after clear(), SdkVersion.DEFAULT's
     * value is used as the fallback.
     */
    private fun loadSdkVersion() = prefs.read(SDK_VERSION, SdkVersion.DEFAULT.value).let {
        SdkVersion(it)
    }

    /**
     * Checks the stored SDK version against the current one, then stores the current one.
     */
    private fun checkSdkUpgrade() {
        // The running SDK version is fixed here in code and compared with whatever version the
        // previous run saved.
        val currentVersion = SdkVersion("2.3.1")
        val previousVersion = loadSdkVersion()

        // SdkUpgradeChecker decides whether to run this lambda, and the callback receives this
        // datastore instance.
        SdkUpgradeChecker.check(previousVersion, currentVersion) {
            sdkUpgradeCallback.onUpgrade(this@PrefsBeaconDatastore)
        }

        // The current version is saved after the check whatever its outcome, so the next start
        // compares against this version.
        saveSdkVersion(currentVersion)
    }

    /**
     * Clears agents and config values.
     */
    private fun clearAgentsAndConfig() {
        agents = emptyList()
        setRawConfig(invalidBeacon)
    }

    override var beaconId: String
        get() = prefs.read(BEACON_ID)
        set(value) {
            // The comparison must happen before the write, because afterwards the getter already
            // returns the new value. Setting the same id twice keeps agents and config, while
            // switching ids resets them to an empty list and invalidBeacon.
            val hasChanged = beaconId != value
            prefs.edit().putString(BEACON_ID, value).apply()

            if (hasChanged) {
                clearAgentsAndConfig()
            }
        }

    override var appId: String
        get() = prefs.read(APP_ID)
        set(value) = prefs.edit().putString(APP_ID, value).apply()

    /**
     * The setter has three cases. An empty string removes the key, which logout uses. A valid
     * address is stored and sets the identification flag. An invalid one is only logged, so the
     * previously stored email stays.
     */
    override var email: String
        get() = prefs.read(EMAIL)
        set(value) = if (value.isEmpty()) {
            prefs.edit().remove(EMAIL).apply()
            Timber.w("Email is empty so removing")
        } else if (EmailValidator.isValid(value)) {
            saveStringAndIdentify(EMAIL, value)
        } else {
            Timber.w("Email: $value *not* saved as was invalid")
        }

    /**
     * Helper function that saves value and Identifies the customer.
     */
    private fun saveStringAndIdentify(key: String, value: String?) {
        // Passing null to putString removes the key; this is how logout clears name, company, job
        // title and avatar. The identification flag is set on every call, whatever the value.
        prefs.edit().putString(key, value).apply()
        enableCustomerIdentification()
    }

    override var name: String?
        get() = prefs.getString(NAME, null)
        set(value) = saveStringAndIdentify(NAME, value)

    /**
     * Built fresh from six separate reads on each access.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(email, name, company, jobTitle, avatarUrl, userAttributes)

    /**
     * The stored config, without overrides
     */
    val rawConfig: BeaconConfigApi
        get() = prefs.read(BEACON_CONFIG)
            .takeIf { it.isNotBlank() }
            ?.let {
                // Blank stored text skips parsing. No stored config and a parsed JSON null both
                // fall back to invalidBeacon.
                JsonConverters.adapter(BeaconConfigApi::class.java).fromJson(it)
            } ?: invalidBeacon

    override fun setRawConfig(value: BeaconConfigApi) {
        val json = JsonConverters.adapter(BeaconConfigApi::class.java).toJson(value)
        prefs.edit().putString(BEACON_CONFIG, json).commit() // commit() writes synchronously
    }

    /**
     * Each access re-parses rawConfig and configOverrides, so every derived getter below does two
     * JSON parses.
     */
    override val configWithOverrides: BeaconConfigApi
        get() = rawConfig
            .withOverrides(configOverrides)

    override val authType: BeaconAuthType
        get() = configWithOverrides.messaging.authType

    override val chatConfig: ChatConfigApi
        get() = configWithOverrides.messaging.chat

    override val chatEnabled: Boolean
        get() = configWithOverrides.messaging.chatEnabled

    override val contactFormOptions: ContactFormConfigApi
        get() = configWithOverrides.messaging.contactForm

    override var agents: List<BeaconAgent>
        get() = prefs.read(AGENTS)
            .takeIf { it.isNotBlank() }
            ?.let {
                // The codec is built for List<BeaconAgent> through Types.newParameterizedType. The
                // cast is unchecked because the codec is typed by the raw List class.
                JsonConverters.adapterWithTypeArgs(List::class.java, BeaconAgent::class.java)
                    .fromJson(it) as List<BeaconAgent>?
            }
            .orEmpty()
        set(value) {
            val json =
                JsonConverters.adapterWithTypeArgs(List::class.java, BeaconAgent::class.java)
                    .toJson(value)
            prefs.edit().putString(AGENTS, json).apply()
        }

    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) = prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()

    fun setIsVisitor(value: Boolean) {
        prefs.edit().putBoolean(IS_VISITOR, value).apply()
    }

    /**
     * Defaults to true, so a fresh install counts as a visitor until login calls
     * setIsVisitor(false).
     */
    override val isVisitor: Boolean
        get() = prefs.getBoolean(IS_VISITOR, true)

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) = prefs.edit().putBoolean(LOGS_ENABLED, value).apply()

    /**
     * Read from the raw config only, so overrides never change it.
     */
    override val companyName: String
        get() = rawConfig.companyName

    override val installId: String
        get() = prefs.read(INSTALL_ID)

    /**
     * Comes only from the stored overrides, never from rawConfig.
     */
    override val enablePreviousMessages: Boolean
        get() = configOverrides.enablePreviousMessages

    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(HAS_PREVIOUS_CONVERSATIONS, false)
        set(value) = prefs.edit().putBoolean(HAS_PREVIOUS_CONVERSATIONS, value).apply()

    /**
     * Creates and stores an install id if none is stored.
     */
    fun ensureInstallId() {
        // An empty id counts as missing. logout relies on this: it blanks the id and then calls
        // here so a new random UUID is stored.
        if (installId.isEmpty()) {
            setInstallId(UUID.randomUUID().toString())
        }
    }

    override val docsEnabled: Boolean
        get() = configWithOverrides.docsEnabled

    override val messagingEnabled: Boolean
        get() = configWithOverrides.messagingEnabled

    /**
     * Each override setter reads the whole overrides object, copies it with one field changed and
     * writes it back, so the other override fields are kept.
     */
    override fun setOverrideMessagingEnabled(enable: Boolean) {
        setBeaconConfigOverrides(configOverrides.copy(
            messagingEnabled = enable
        ))
    }

    override fun setOverrideDocsEnabled(enable: Boolean) {
        setBeaconConfigOverrides(configOverrides.copy(
            docsEnabled = enable
        ))
    }

    override fun setOverrideChatEnabled(enable: Boolean) {
        setBeaconConfigOverrides(configOverrides.copy(
            chatEnabled = enable
        ))
    }

    // Defaults to true
    override val overrideMessagingEnabled: Boolean
        get() = configOverrides.messagingEnabled ?: true

    /**
     * Missing or blank text gives emptyBeaconConfigOverrides(), so the override setters always
     * have a base object to copy.
     */
    val configOverrides: BeaconConfigOverrides
        get() = prefs.read(CONFIG_OVERRIDES)
            .takeIf { it.isNotBlank() }
            ?.let { JsonConverters.adapter(BeaconConfigOverrides::class.java).fromJson(it) }
            ?: emptyBeaconConfigOverrides()

    override fun setBeaconConfigOverrides(value: BeaconConfigOverrides) {
        val json = JsonConverters.adapter(BeaconConfigOverrides::class.java).toJson(value)
        prefs.edit().putString(CONFIG_OVERRIDES, json).apply()
    }

    override var suggestionArticles: List<SuggestedArticle>
        get() = prefs.read(ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES)
            .takeIf { it.isNotBlank() }
            ?.let {
                // Same parameterized-list pattern as agents, with SuggestedArticle as the element
                // type.
                JsonConverters.adapterWithTypeArgs(
                    List::class.java,
                    SuggestedArticle::class.java
                ).fromJson(it) as List<SuggestedArticle>?
            }
            .orEmpty()
        set(value) {
            val json = JsonConverters.adapterWithTypeArgs(
                List::class.java,
                SuggestedArticle::class.java
            ).toJson(value)
            prefs.edit().putString(
                ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES,
                json
            ).apply()
        }

    /**
     * A form that was never set reads as EMPTY_PREFILLED_FORM, while clearPrefilledForm stores
     * that value's JSON.
     */
    override var preFilledForm: PreFilledForm
        get() = prefs.read(PREFILL_FORM)
            .takeIf { it.isNotBlank() }
            ?.let {
                JsonConverters.adapter(PreFilledForm::class.java).fromJson(it)
            }
            ?: EMPTY_PREFILLED_FORM
        set(value) {
            val json = JsonConverters.adapter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(PREFILL_FORM, json).apply()
        }

    override var signature: String
        get() = prefs.read(SIGNATURE)
        set(value) {
            prefs.edit().putString(SIGNATURE, value).apply()
        }

    /**
     * Same shape as preFilledForm, but kept under its own key, so clearing one never touches the
     * other.
     */
    override var contactFormDraft: PreFilledForm
        get() = prefs.read(SAVED_CONTACT_FORM_DRAFT)
            .takeIf { it.isNotBlank() }
            ?.let {
                JsonConverters.adapter(PreFilledForm::class.java).fromJson(it)
            }
            ?: EMPTY_PREFILLED_FORM
        set(value) {
            val json = JsonConverters.adapter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(SAVED_CONTACT_FORM_DRAFT, json).apply()
        }

    override fun clearContactFormDraft() {
        contactFormDraft = EMPTY_PREFILLED_FORM
    }

    override fun clearPrefilledForm() {
        preFilledForm = EMPTY_PREFILLED_FORM
    }

    override var pushToken: String
        get() = prefs.read(PUSH_TOKEN)
        set(value) {
            prefs.edit().putString(PUSH_TOKEN, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()
        }

    /**
     * Defaults to true, unlike the other boolean flags here, which default to false except
     * isVisitor.
     */
    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, true)
        set(value) {
            prefs.edit()
                .putBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, value)
                .apply()
        }

    /**
     * Unlike sessionAttributes, writing these sets the identification flag. The getter returns a
     * fresh mutable copy, so changing it stores nothing until the map is assigned back.
     */
    override var userAttributes: Map<String, String>
        get() = prefs.read(USER_ATTRIBUTES)
            .takeIf { it.isNotBlank() }
            ?.let {
                JsonConverters.adapterWithTypeArgs(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                )
                    .fromJson(it) as Map<String, String>?
            }
            .orEmpty()
            .toMutableMap()
        set(value) {
            saveStringAndIdentify(
                USER_ATTRIBUTES,
                JsonConverters.adapterWithTypeArgs(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                ).toJson(value)
            )
        }

    override var sessionAttributes: MutableMap<String, String>
        get() = prefs.read(SESSION_ATTRIBUTES)
            .takeIf { it.isNotBlank() }
            ?.let {
                JsonConverters.adapterWithTypeArgs(
                    Map::class.java,
                    String::class.java,
                    String::class.java
                )
                    .fromJson(it) as Map<String, String>?
            }.orEmpty()
            .toMutableMap()

        set(value) {
            // The map passes through sessionAttributeMapCleaner before storage, so what the getter
            // returns can differ from what was assigned.
            val cleanedMap = sessionAttributeMapCleaner(value)

            val json = JsonConverters.adapterWithTypeArgs(
                Map::class.java,
                String::class.java,
                String::class.java
            )
                .toJson(cleanedMap)

            prefs.edit().putString(SESSION_ATTRIBUTES, json).apply()
        }

    override fun clearSessionAttributes() {
        // The empty map goes through the setter, so it passes through the cleaner like any other
        // value.
        sessionAttributes = HashMap()
    }

    override fun clear() {
        // commit() finishes the wipe before ensureInstallId writes a new id. The stored SDK
        // version is also erased, so the next start compares against SdkVersion.DEFAULT.
        prefs.edit().clear().commit()
        ensureInstallId()
    }

    override fun login(email: String, name: String?) {
        // The visitor flag is cleared first. Name and email then follow their setters' rules, so a
        // rejected email leaves the old one in place while the name is still stored.
        setIsVisitor(false)
        this.name = name
        this.email = email
    }

    /**
     * Unlike clear(), logout keeps the beacon id, app id, stored config, agents, overrides and
     * logs flag.
     */
    override fun logout() {
        // An empty string takes the email setter's removal branch and skips validation.
        this.email = ""
        signature = ""
        this.name = null
        company = null
        jobTitle = null
        avatarUrl = null
        userAttributes = HashMap()
        clearSessionAttributes()
        pushToken = ""
        pushTokenRegistered = false

        preFilledForm = EMPTY_PREFILLED_FORM
        contactFormDraft = EMPTY_PREFILLED_FORM

        // A logged-out user counts as a visitor
        setIsVisitor(true)

        // The id is blanked so that the ensureInstallId call below sees it as empty and generates
        // a new UUID. After logout the install id therefore differs from the one before it.
        setInstallId("")
        hasPreviousConversations = false
        ensureInstallId()
    }

    override fun userHasEmail(): Boolean = email.isNotEmpty()

    /**
     * The company name of the user
     */
    var company: String?
        get() = prefs.getString(COMPANY, null)
        set(value) = saveStringAndIdentify(COMPANY, value)

    /**
     * The job title of the user
     */
    var jobTitle: String?
        get() = prefs.getString(JOB_TITLE, null)
        set(value) = saveStringAndIdentify(JOB_TITLE, value)

    /**
     * The avatar url of the user
     */
    var avatarUrl: String?
        get() = prefs.getString(AVATAR, null)
        set(value) = saveStringAndIdentify(AVATAR, value)

    /**
     * The validator decides the three values, and each result is assigned without a further check,
     * replacing what was stored. Each assignment goes through saveStringAndIdentify.
     */
    override fun addSpecialAttributes(
        company: String?,
        jobTitle: String?,
        avatarURL: String?
    ) = userSpecialAttributesValidator(
        company = company,
        jobTitle = jobTitle,
        avatarURL = avatarURL
    ).run {
        this@PrefsBeaconDatastore.company = validCompany
        this@PrefsBeaconDatastore.jobTitle = validJobTitle
        this@PrefsBeaconDatastore.avatarUrl = validAvatarURL
    }

    /**
     * No check is done here: storing an empty string makes the next ensureInstallId call generate
     * a new id.
     */
    internal fun setInstallId(installId: String) {
        prefs.edit().putString(INSTALL_ID, installId).apply()
    }

}
