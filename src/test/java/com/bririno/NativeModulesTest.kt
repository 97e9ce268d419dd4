/*
 * Checks, under Robolectric, that the app's React Native packages register the native modules
 * JavaScript relies on, and that those modules act as their exported constants promise. Each
 * helper builds a fresh NativeModuleRegistry from MainApplication's package list, so every lookup
 * gets modules created against a new ReactApplicationContext. The tests read module constants,
 * call module methods, and then inspect the platform services those calls touch:
 * NotificationManager channels and the shadowed TelephonyManager. Within one test the telephony
 * shadow keeps its values between reads, so its setters must run before the country is read.
 */
package com.bririno

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioAttributes
import android.telephony.TelephonyManager
import com.facebook.react.NativeModuleRegistryBuilder
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.ReactChoreographer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NativeModulesTest {

    /**
     * The cast fails unless the test application is MainApplication, whose reactNativeHost
     * supplies the packages registered below.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    /**
     * Builds a new registry on every call. Each package from the host is processed, in list order,
     * into one builder, and build() yields the contributed modules, which are later looked up by
     * their JavaScript name.
     */
    private fun registry(): NativeModuleRegistry {
        ReactChoreographer.initialize()
        val context = ReactApplicationContext(app)
        return NativeModuleRegistryBuilder(context, null).apply {
            app.reactNativeHost.packages.forEach { processPackage(it) }
        }.build()
    }

    /**
     * The module is looked up by its JavaScript name and cast to the app's class, so
     * createNotificationChannel can be called directly.
     */
    private fun channels() = registry().getModule("RNNotificationChannelModule") as NotificationChannelModule

    /**
     * Reads the channel back through the platform service, so the assertions check what the
     * platform stored rather than what the module returned.
     */
    private fun channel(id: String) = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(id)

    /**
     * Each call builds a new registry and module, so every read is taken after the telephony
     * values set just before it.
     */
    private fun country() = (registry().getModule("RNPhoneModule") as BaseJavaModule).constants!!["deviceCountry"]

    /**
     * A getter, so each use fetches the shadow of the current service instance.
     */
    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))

    @Test
    fun notificationChannelsAreCreatedWithTheConstantsJavaScriptReads() {
        val module = channels()
        // The exported maps must hold the platform's own values, for example HIGH equal to
        // IMPORTANCE_HIGH, so that numbers read from them can be passed straight back to
        // createNotificationChannel.
        val constants = module.constants!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH, (constants["AndroidImportance"] as Map<*, *>)["HIGH"])
        assertEquals(Notification.VISIBILITY_SECRET, (constants["AndroidVisibility"] as Map<*, *>)["SECRET"])
        val sounds = constants["AndroidSound"] as Map<*, *>

        // After the visibility come the sound usage, taken from the exported AndroidSound map, and
        // then three flags. The assertions below expect these flags to give vibration on, badge
        // off and lights on.
        module.createNotificationChannel("event", "Events", "All events", NotificationManager.IMPORTANCE_HIGH,
            Notification.VISIBILITY_SECRET, sounds["USAGE_NOTIFICATION_EVENT"] as Int, true, false, true)
        with(channel("event")) {
            assertEquals(listOf("Events", "All events", NotificationManager.IMPORTANCE_HIGH, Notification.VISIBILITY_SECRET),
                listOf(name, description, importance, lockscreenVisibility))
            assertEquals(AudioAttributes.USAGE_NOTIFICATION_EVENT, audioAttributes.usage)
            // The channel's sound URI is expected to name the notification_sound resource rather
            // than a system sound.
            assertTrue(sound.toString().contains("notification_sound"))
            assertTrue(shouldVibrate() && !canShowBadge() && shouldShowLights())
        }
    }

    @Test
    fun aNegativeSoundMakesASilentChannelAndNullOptionalsKeepTheDefaults() {
        // Passes a sound of -1 and null for the description, the visibility and the three flags.
        // The channel must end up with no sound and no description.
        channels().createNotificationChannel("quiet", "Quiet", null, NotificationManager.IMPORTANCE_LOW,
            null, -1, null, null, null)
        // A channel built with only the constructor supplies the platform defaults that each null
        // optional is compared against.
        val defaults = android.app.NotificationChannel("x", "x", NotificationManager.IMPORTANCE_LOW)
        with(channel("quiet")) {
            assertTrue(sound == null && description == null)
            assertEquals(listOf(defaults.lockscreenVisibility, defaults.shouldVibrate(), defaults.canShowBadge(), defaults.shouldShowLights()),
                listOf(lockscreenVisibility, shouldVibrate(), canShowBadge(), shouldShowLights()))
        }
        // Here the sound is null rather than negative, and this must leave the default sound in
        // place, unlike the -1 case above.
        channels().createNotificationChannel("plain", "Plain", null, 2, null, null, null, null, null)
        assertEquals(defaults.sound, channel("plain").sound)
    }

    /**
     * The qualifier makes CA the locale's country, which is the last fallback in the chain this
     * test walks. A non-empty SIM country wins (DE over FR). An empty SIM country falls back to
     * the network country on a GSM phone (FR). A CDMA phone skips the network country and uses the
     * locale (CA). The results are upper case even though lower-case ISO codes are set.
     */
    @Test
    @Config(qualifiers = "en-rCA")
    fun deviceCountryIsTheSimCountryElseTheNetworkElseTheLocale() {
        telephony.setSimCountryIso("de")
        telephony.setNetworkCountryIso("fr")
        assertEquals("DE", country())

        telephony.setSimCountryIso("")
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_GSM)
        telephony.setNetworkCountryIso("fr")
        assertEquals("FR", country())

        // CDMA phones do not use the network country
        telephony.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA)
        assertEquals("CA", country())
    }

    /**
     * Only registration under that name is checked; no module method is called.
     */
    @Test
    fun theStripePaymentsModuleIsRegistered() {
        assertTrue(registry().hasModule("StripePayments"))
    }

    @Test
    fun theUnimodulePackagesReachReactNative() {
        // The proxy exports a map keyed by module name under exportedMethods, so its key set shows
        // which unimodules reached the bridge.
        val proxy = registry().getModule("NativeUnimoduleProxy") as BaseJavaModule
        val modules = (proxy.constants!!["exportedMethods"] as Map<*, *>).keys
        assertTrue(modules.containsAll(listOf("ExpoKeepAwake", "ExponentSQLite", "ExponentFileSystem", "ExpoWebBrowser")))
    }
}
