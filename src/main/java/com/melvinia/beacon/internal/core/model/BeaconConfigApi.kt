/*
 * Models the beacon configuration the server returns. Its defaults leave every feature off with
 * anonymous auth, and invalidBeacon is that all-default value. SdkVersion compares dotted version
 * strings part by part.
 */
package com.melvinia.beacon.internal.core.model

import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides

internal enum class BeaconAuthType { ANONYMOUS, EMAIL, SECURE }

internal class ChatConfigApi

internal class ContactFormConfigApi

internal data class MessagingConfigApi(
    val authType: BeaconAuthType = BeaconAuthType.ANONYMOUS,
    val chat: ChatConfigApi = ChatConfigApi(),
    val chatEnabled: Boolean = false,
    val contactForm: ContactFormConfigApi = ContactFormConfigApi()
)

internal data class BeaconConfigApi(
    val companyName: String = "",
    val docsEnabled: Boolean = false,
    val messagingEnabled: Boolean = false,
    val messaging: MessagingConfigApi = MessagingConfigApi()
) {

    /**
     * The app's overrides can only turn off what the config turns on.
     */
    fun withOverrides(overrides: BeaconConfigOverrides) = copy(
        docsEnabled = docsEnabled && overrides.docsEnabled,
        messagingEnabled = messagingEnabled && overrides.messagingEnabled ?: true,
        messaging = messaging.copy(chatEnabled = messaging.chatEnabled && overrides.chatEnabled)
    )
}

internal data class BeaconApi(val config: BeaconConfigApi, val agents: List<BeaconAgent> = emptyList())

internal val invalidBeacon = BeaconConfigApi()

internal data class SdkVersion(val value: String) : Comparable<SdkVersion> {

    /**
     * Recomputed on every access; a part that is not a plain integer counts as 0.
     */
    private val parts get() = value.split('.').map { it.toIntOrNull() ?: 0 }

    override fun compareTo(other: SdkVersion): Int {
        val mine = parts
        val theirs = other.parts
        // The shorter list is padded with zeros, so 1.2 compares equal to 1.2.0. Parts compare as
        // numbers, so 1.10 comes after 1.9.
        for (i in 0 until maxOf(mine.size, theirs.size)) {
            val order = mine.getOrElse(i) { 0 }.compareTo(theirs.getOrElse(i) { 0 })
            if (order != 0) return order
        }
        return 0
    }

    companion object {
        val DEFAULT = SdkVersion("0.0.0")
    }
}
