/*
 * Runs an upgrade action only when the previous SDK version is lower than the current one; an
 * equal or higher previous version does nothing.
 */
package com.melvinia.beacon.storage

import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.model.SdkVersion

internal interface SdkUpgradeCallback {
    fun onUpgrade(datastore: BeaconDatastore)
}

internal class NoOpSdkUpgradeCallback : SdkUpgradeCallback {
    override fun onUpgrade(datastore: BeaconDatastore) {
        // Nothing
    }
}

internal object SdkUpgradeChecker {

    fun check(previous: SdkVersion, current: SdkVersion, onUpgrade: () -> Unit) {
        if (previous < current) onUpgrade()
    }
}
