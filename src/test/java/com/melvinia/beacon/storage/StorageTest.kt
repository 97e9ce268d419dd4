package com.melvinia.beacon.storage

import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.draft.DraftDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE)
    private val store: BeaconDatastore by lazy { PrefsBeaconDatastore(context) }
    private val config = BeaconConfigApi("Acme", true, true, MessagingConfigApi(BeaconAuthType.EMAIL, chatEnabled = true))

    @Test
    fun loginStoresTheUserAndLogoutMakesAVisitorWithANewInstallId() {
        store.login("ann@example.com", "Ann")
        assertEquals("ann@example.com" to "Ann", store.email to store.name)
        assertTrue(!store.isVisitor && store.shouldIdentifyCustomer && store.userHasEmail())

        store.signature = "sig"
        store.pushToken = "token"
        store.pushTokenRegistered = true
        store.preFilledForm = PreFilledForm(name = "Ann")
        store.contactFormDraft = PreFilledForm(message = "Hi")
        store.sessionAttributes = mutableMapOf("page" to "home")
        val installId = store.installId
        store.logout()

        assertEquals("" to null, store.email to store.name)
        assertTrue(store.isVisitor && !store.userHasEmail() && !store.pushTokenRegistered)
        assertEquals(listOf("", ""), listOf(store.signature, store.pushToken))
        assertEquals(EMPTY_PREFILLED_FORM to EMPTY_PREFILLED_FORM, store.preFilledForm to store.contactFormDraft)
        assertTrue(store.sessionAttributes.isEmpty())
        assertTrue(store.installId.isNotEmpty() && store.installId != installId)
    }

    @Test
    fun onlyAValidEmailIsStoredAndAnEmptyOneRemovesIt() {
        store.email = "ann@example.com"
        store.shouldIdentifyCustomer = false
        store.email = "not an email"
        assertEquals("ann@example.com", store.email)
        assertFalse(store.shouldIdentifyCustomer)
        store.email = ""
        assertFalse(prefs.contains("com.melvinia.beacon.EMAIL"))
    }

    @Test
    fun theConfigIsReadWithTheOverridesOnTop() {
        assertEquals(invalidBeacon, store.configWithOverrides)
        prefs.edit().putString("com.melvinia.beacon.CONFIG", " ").commit()
        assertEquals(invalidBeacon, store.configWithOverrides)

        store.setRawConfig(config)
        assertEquals("Acme" to BeaconAuthType.EMAIL, store.companyName to store.authType)
        assertTrue(store.docsEnabled && store.messagingEnabled && store.chatEnabled && store.overrideMessagingEnabled)
        assertFalse(store.enablePreviousMessages)

        store.setOverrideDocsEnabled(false)
        store.setOverrideChatEnabled(false)
        store.setOverrideMessagingEnabled(false)
        assertFalse(store.docsEnabled || store.chatEnabled || store.messagingEnabled || store.overrideMessagingEnabled)
        assertEquals("Acme", store.companyName)

        store.setBeaconConfigOverrides(BeaconConfigOverrides(enablePreviousMessages = true))
        assertTrue(store.enablePreviousMessages && store.docsEnabled)
    }

    @Test
    fun aNewBeaconIdDropsTheAgentsAndConfigTheSameIdKeepsThem() {
        store.beaconId = "beacon-1"
        store.setRawConfig(config)
        store.agents = listOf(BeaconAgent(1, "Bob"))
        store.beaconId = "beacon-1"
        assertEquals(listOf(BeaconAgent(1, "Bob")), store.agents)
        assertEquals("Acme", store.companyName)

        store.beaconId = "beacon-2"
        assertTrue(store.agents.isEmpty())
        assertEquals("", store.companyName)
        assertFalse(store.docsEnabled || store.messagingEnabled)
    }

    @Test
    fun attributesAreStoredCleanedAndValidated() {
        store.shouldIdentifyCustomer = false
        store.userAttributes = mapOf("plan" to "pro")
        assertEquals(mapOf("plan" to "pro"), store.userAttributes)
        assertTrue(store.shouldIdentifyCustomer)

        store.sessionAttributes = mutableMapOf(" page " to " home ", "" to "x", "empty" to " ")
        assertEquals(mapOf("page" to "home"), store.sessionAttributes)

        store.addSpecialAttributes("Acme", "x".repeat(61), "https://example.com/a.png")
        with(store.beaconUser) { assertEquals(listOf("Acme", null, "https://example.com/a.png"), listOf(company, jobTitle, avatarUrl)) }
        store.addSpecialAttributes(" ", "CTO", "not a url")
        with(store.beaconUser) { assertEquals(listOf(null, "CTO", null), listOf(company, jobTitle, avatarUrl)) }
    }

    @Test
    fun theUpgradeCallbackRunsOnceForAnOlderStoredVersion() {
        val upgrades = mutableListOf<BeaconDatastore>()
        val callback = object : SdkUpgradeCallback {
            override fun onUpgrade(datastore: BeaconDatastore) { upgrades += datastore }
        }
        val first = PrefsBeaconDatastore(context, sdkUpgradeCallback = callback)
        assertEquals(listOf<BeaconDatastore>(first), upgrades)
        assertTrue(first.installId.isNotEmpty())
        PrefsBeaconDatastore(context, sdkUpgradeCallback = callback)
        assertEquals(1, upgrades.size)

        prefs.edit().putString("com.melvinia.beacon.SDK_VERSION", "2.10.0").commit()
        PrefsBeaconDatastore(context, sdkUpgradeCallback = callback)
        assertEquals(1, upgrades.size)
        prefs.edit().putString("com.melvinia.beacon.SDK_VERSION", "2.2.9").commit()
        PrefsBeaconDatastore(context, sdkUpgradeCallback = callback)
        assertEquals(2, upgrades.size)
    }

    @Test
    fun clearWipesAllAndMakesANewInstallId() {
        store.login("ann@example.com", "Ann")
        val installId = store.installId
        store.clear()
        assertEquals("", store.email)
        assertTrue(store.installId.isNotEmpty() && store.installId != installId)
    }

    @Test
    fun listsAndFormsAreStored() {
        assertTrue(store.showPrefilledCustomFields)
        assertFalse(store.hasPreviousConversations || store.logsEnabled)
        val articles = listOf(SuggestedArticle("1", "Refunds"), SuggestedArticle("2", "Site", "https://example.com"))
        store.suggestionArticles = articles
        store.agents = listOf(BeaconAgent(7, "Cy", "https://example.com/cy.png"))
        store.preFilledForm = PreFilledForm("Ann", "ann@example.com", "Order", "Where is it?")
        store.contactFormDraft = PreFilledForm(subject = "Draft")
        store.showPrefilledCustomFields = false
        store.hasPreviousConversations = true
        store.logsEnabled = true

        val reread = PrefsBeaconDatastore(context)
        assertEquals(articles, reread.suggestionArticles)
        assertEquals(listOf(BeaconAgent(7, "Cy", "https://example.com/cy.png")), reread.agents)
        assertEquals(PreFilledForm("Ann", "ann@example.com", "Order", "Where is it?"), reread.preFilledForm)
        assertEquals(PreFilledForm(subject = "Draft"), reread.contactFormDraft)
        assertTrue(!reread.showPrefilledCustomFields && reread.hasPreviousConversations && reread.logsEnabled)

        reread.clearPrefilledForm()
        reread.clearContactFormDraft()
        assertEquals(EMPTY_PREFILLED_FORM to EMPTY_PREFILLED_FORM, reread.preFilledForm to reread.contactFormDraft)
    }

    @Test
    fun draftsAreKeptPerConversationAsOneJsonMap() {
        val drafts = DraftDatastore(context, JsonConverters)
        assertEquals("", drafts.getDraft("c1"))
        drafts.saveDraft("c1", "Hello")
        drafts.saveDraft("c2", "")
        assertTrue(drafts.hasDraft("c1"))
        assertFalse(drafts.hasDraft("c2"))
        assertEquals("{\"c1\":\"Hello\",\"c2\":\"\"}",
            context.getSharedPreferences("com.melvinia.beacon.prefs.draft", Context.MODE_PRIVATE)
                .getString("com.melvinia.beacon.prefs.draft", null))
        drafts.clearDraft("c1")
        assertEquals("", drafts.getDraft("c1"))
    }

    @Test
    fun jsonCodecsReadAndWriteModelsAndTheRetrofitFactoryUsesTheSameMoshi() {
        val agents = JsonConverters.adapterWithTypeArgs(List::class.java, BeaconAgent::class.java)
        val json = agents.toJson(listOf(BeaconAgent(1, "Bob")))
        assertEquals(listOf(BeaconAgent(1, "Bob")), agents.fromJson(json))
        assertNull(agents.fromJson("null"))
        assertEquals(mapOf("a" to "b"), JsonConverters.adapterWithTypeArgs(Map::class.java, String::class.java, String::class.java).fromJson("{\"a\":\"b\"}"))

        // dates come from the core adapters, which Kotlin reflection alone cannot read
        val date = JsonConverters.adapter(Date::class.java).fromJson("\"2020-01-02T03:04:05Z\"")!!
        assertEquals(1577934245000L, date.time)
        val converter = JsonConverters.getConverterFactory()
            .responseBodyConverter(Date::class.java, emptyArray(), retrofit2.Retrofit.Builder().baseUrl("http://localhost/").build())!!
        assertEquals(date, converter.convert("\"2020-01-02T03:04:05Z\"".toResponseBody("application/json".toMediaType())))
    }
}
