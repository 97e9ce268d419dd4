/*
 * Tests PrefsBeaconDatastore directly against the app's SharedPreferences, without starting the
 * SDK. The test holds the same preferences file the store uses, so it can check raw keys and plant
 * values the store must cope with, such as an unparsable config or an earlier SDK version. Each
 * assertion reads back through the store's properties, so the checks cover both how values are
 * stored and how they are validated or derived on read.
 */
package com.melvinia.beacon.storage

import android.content.Context
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.MessagingConfigApi
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StorageTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * This must be the file the store writes to, so that raw entries read or planted here are the
     * ones the store sees.
     */
    private val prefs = context.getSharedPreferences("com.melvinia.beacon.prefs", Context.MODE_PRIVATE)
    private val store: BeaconDatastore by lazy { PrefsBeaconDatastore(context) }
    private val config = BeaconConfigApi("Acme", true, true, MessagingConfigApi(BeaconAuthType.EMAIL, chatEnabled = true))

    @Test
    fun loginStoresAValidEmailAndLogoutMakesAVisitorWithANewInstallId() {
        store.login("ann@example.com", "Ann")
        assertEquals("ann@example.com" to "Ann", store.email to store.name)
        assertTrue(!store.isVisitor && store.shouldIdentifyCustomer && store.userHasEmail())
        store.shouldIdentifyCustomer = false
        // An invalid email is ignored and the stored one kept; the flag set to false just before
        // stays false.
        store.email = "not an email"
        assertEquals("ann@example.com" to false, store.email to store.shouldIdentifyCustomer)

        store.signature = "sig"
        store.pushToken = "token"
        store.preFilledForm = PreFilledForm(name = "Ann")
        store.sessionAttributes = mutableMapOf("page" to "home")
        val installId = store.installId
        // logout removes the email key, nulls the name, blanks the signature and push token,
        // empties the session attributes and the pre-filled form, and creates a new non-empty
        // install id.
        store.logout()
        assertFalse(prefs.contains("com.melvinia.beacon.EMAIL"))
        assertEquals(listOf(null, "", ""), listOf(store.name, store.signature, store.pushToken))
        assertTrue(store.isVisitor && store.sessionAttributes.isEmpty() && store.preFilledForm == EMPTY_PREFILLED_FORM)
        assertTrue(store.installId.isNotEmpty() && store.installId != installId)
    }

    @Test
    fun theConfigIsReadWithTheOverridesOnTop() {
        // An unparsable config entry, here a single space, reads back as invalidBeacon.
        prefs.edit().putString("com.melvinia.beacon.CONFIG", " ").commit()
        assertEquals(invalidBeacon, store.configWithOverrides)
        store.setRawConfig(config)
        assertEquals("Acme" to BeaconAuthType.EMAIL, store.companyName to store.authType)
        // The raw config enables docs, messaging and chat but not previous messages.
        assertTrue(store.docsEnabled && store.messagingEnabled && store.chatEnabled && !store.enablePreviousMessages)

        // Each override turns its feature off even though the config enables it, and
        // overrideMessagingEnabled reads back the false just set.
        store.setOverrideDocsEnabled(false)
        store.setOverrideChatEnabled(false)
        store.setOverrideMessagingEnabled(false)
        assertFalse(store.docsEnabled || store.chatEnabled || store.messagingEnabled || store.overrideMessagingEnabled)
        // setBeaconConfigOverrides replaces the single-field overrides set above. Docs reads true
        // again because the new overrides name only previous messages.
        store.setBeaconConfigOverrides(BeaconConfigOverrides(enablePreviousMessages = true))
        assertTrue(store.enablePreviousMessages && store.docsEnabled)
    }

    @Test
    fun aNewBeaconIdDropsTheAgentsAndConfigTheSameIdKeepsThem() {
        // Setting the same beacon id again keeps the agents and config. A different id drops both,
        // leaving an empty list and an empty company name.
        store.beaconId = "beacon-1"
        store.setRawConfig(config)
        store.agents = listOf(BeaconAgent(1, "Bob"))
        store.beaconId = "beacon-1"
        assertEquals(listOf(BeaconAgent(1, "Bob")) to "Acme", store.agents to store.companyName)
        store.beaconId = "beacon-2"
        assertEquals(emptyList<BeaconAgent>() to "", store.agents to store.companyName)
    }

    @Test
    fun attributesAreStoredCleanedAndValidated() {
        // Writing user attributes turns shouldIdentifyCustomer back on.
        store.shouldIdentifyCustomer = false
        store.userAttributes = mapOf("plan" to "pro")
        assertTrue(store.shouldIdentifyCustomer && store.userAttributes == mapOf("plan" to "pro"))
        // Keys and values are trimmed, and entries with an empty key or a blank value are dropped:
        // three entries go in and one comes out.
        store.sessionAttributes = mutableMapOf(" page " to " home ", "" to "x", "empty" to " ")
        assertEquals(mapOf("page" to "home"), store.sessionAttributes)

        // A job title of 61 characters is rejected as null, while the company and the avatar URL
        // are kept. In the second call, a blank company and a malformed URL become null and the
        // short title is kept.
        store.addSpecialAttributes("Acme", "x".repeat(61), "https://example.com/a.png")
        with(store.beaconUser) { assertEquals(listOf("Acme", null, "https://example.com/a.png"), listOf(company, jobTitle, avatarUrl)) }
        store.addSpecialAttributes(" ", "CTO", "not a url")
        with(store.beaconUser) { assertEquals(listOf(null, "CTO", null), listOf(company, jobTitle, avatarUrl)) }
    }

    @Test
    fun theUpgradeCallbackRunsOnceForAnOlderStoredVersionAndClearMakesANewInstallId() {
        var upgrades = 0
        val callback = object : SdkUpgradeCallback {
            override fun onUpgrade(datastore: BeaconDatastore) { upgrades++ }
        }
        // The callback runs twice over four constructions. The first two constructions together
        // run it once, and of the two planted versions exactly one is treated as older than the
        // running SDK.
        val first = PrefsBeaconDatastore(context, sdkUpgradeCallback = callback)
        PrefsBeaconDatastore(context, sdkUpgradeCallback = callback)
        assertEquals(1, upgrades)
        for (stored in listOf("2.10.0", "2.2.9")) {
            prefs.edit().putString("com.melvinia.beacon.SDK_VERSION", stored).commit()
            PrefsBeaconDatastore(context, sdkUpgradeCallback = callback)
        }
        assertEquals(2, upgrades)

        val installId = first.installId
        first.login("ann@example.com", null)
        // clear empties the email and, like logout, replaces the install id with a new non-empty
        // one.
        first.clear()
        assertTrue(first.email.isEmpty() && first.installId.isNotEmpty() && first.installId != installId)
    }
}
