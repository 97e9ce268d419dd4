/*
 * Trims session attributes and drops empty ones. Also validates a user's company, job title and
 * avatar URL, each becoming null when invalid.
 */
package com.melvinia.beacon.storage

import android.util.Patterns

internal class SessionAttributeMapCleaner {

    /**
     * Trimming can make two keys equal, such as " a " and "a"; toMap then keeps the later pair.
     */
    operator fun invoke(attributes: Map<String, String>): Map<String, String> = attributes
        .map { (key, value) -> key.trim() to value.trim() }
        .filter { (key, value) -> key.isNotEmpty() && value.isNotEmpty() }
        .toMap()
}

/**
 * Keeps text that is not blank and at most [maxLength] characters long (trimmed), and web URLs.
 */
internal class AttributeValidator(private val maxLength: Int) {

    fun text(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() && it.length <= maxLength }

    fun url(value: String?): String? = value?.trim()?.takeIf { Patterns.WEB_URL.matcher(it).matches() }

    companion object {
        /**
         * Text of up to 60 characters after trimming passes; 61 characters do not.
         */
        fun create() = AttributeValidator(maxLength = 60)
    }
}

internal class UserSpecialAttributesValidator(private val validator: AttributeValidator) {

    operator fun invoke(company: String?, jobTitle: String?, avatarURL: String?) =
        Result(validator.text(company), validator.text(jobTitle), validator.url(avatarURL))

    data class Result(val validCompany: String?, val validJobTitle: String?, val validAvatarURL: String?)
}
