/*
 * An agent's id, name and optional photo, as BeaconDatastore.agents holds them.
 */
package com.melvinia.beacon.internal.domain.model

internal data class BeaconAgent(val id: Long, val name: String, val photo: String? = null)
