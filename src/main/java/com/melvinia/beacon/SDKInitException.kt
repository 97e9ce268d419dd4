/*
 * An IllegalStateException subtype, so handlers for IllegalStateException also catch it.
 */
package com.melvinia.beacon

class SDKInitException(message: String) : IllegalStateException(message)
