/*
 * Robolectric run of the host app's native module setup. It builds the registry from every package
 * the app's React Native host lists, then prints module names and constants. It creates one
 * notification channel and prints the channels the system then holds. It asserts nothing, so it
 * passes unless a step throws.
 */
package com.bririno

import android.app.NotificationManager
import com.facebook.react.NativeModuleRegistryBuilder
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.ReactChoreographer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example of the host's part.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {

    @Test
    fun run() {
        // The cast requires Robolectric to start the app as MainApplication.
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val context = ReactApplicationContext(app)
        ReactChoreographer.initialize() // as React Native's instance manager does first
        val registry = NativeModuleRegistryBuilder(context, null).apply {
            app.reactNativeHost.packages.forEach { processPackage(it) }
        }.build()

        println("native modules: " + registry.allModules.mapNotNull { it.name }.sorted())
        val channels = registry.getModule("RNNotificationChannelModule") as NotificationChannelModule
        val constants = channels.constants!!
        println("RNNotificationChannelModule constants: $constants")
        println("RNPhoneModule constants: " + (registry.getModule("RNPhoneModule") as PhoneModule).constants)

        // The importance and sound usage values are taken from the module's own constants instead
        // of fixed numbers.
        val importance = constants["AndroidImportance"] as Map<*, *>
        val sound = constants["AndroidSound"] as Map<*, *>
        channels.createNotificationChannel(
            "orders", "Orders", "Order updates", importance["HIGH"] as Int, null,
            sound["USAGE_NOTIFICATION_EVENT"] as Int, true, null, null
        )
        app.getSystemService(NotificationManager::class.java)!!.notificationChannels.forEach {
            println("channel ${it.id}: name=${it.name} importance=${it.importance} sound=${it.sound} usage=${it.audioAttributes?.usage} vibration=${it.shouldVibrate()}")
        }
        // Only the sorted keys of the proxy's exportedMethods constant are printed.
        val proxy = registry.getModule("NativeUnimoduleProxy") as BaseJavaModule
        println("unimodule registry's modules: " + (proxy.constants!!["exportedMethods"] as Map<*, *>).keys.map { "$it" }.sorted())
    }
}
