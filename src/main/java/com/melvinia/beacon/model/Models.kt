/*
 * Public models for configuring the beacon, identifying its user, pre-filling the contact form and
 * suggesting articles.
 */
package com.melvinia.beacon.model

/**
 * What the app turns off of the beacon's config; messagingEnabled is null when not overridden.
 */
data class BeaconConfigOverrides(
    val messagingEnabled: Boolean? = null,
    val docsEnabled: Boolean = true,
    val chatEnabled: Boolean = true,
    val enablePreviousMessages: Boolean = false
)

/**
 * Defaults: docs and chat on, previous messages off, messaging not overridden.
 */
fun emptyBeaconConfigOverrides() = BeaconConfigOverrides()

data class BeaconUser(
    val email: String,
    val name: String?,
    val company: String?,
    val jobTitle: String?,
    val avatarUrl: String?,
    val attributes: Map<String, String>
)

data class PreFilledForm(
    val name: String = "",
    val email: String = "",
    val subject: String = "",
    val message: String = ""
)

/**
 * Data class equality means any form whose four fields are all empty equals this one.
 */
val EMPTY_PREFILLED_FORM = PreFilledForm()

data class SuggestedArticle(val id: String, val title: String, val link: String? = null)
