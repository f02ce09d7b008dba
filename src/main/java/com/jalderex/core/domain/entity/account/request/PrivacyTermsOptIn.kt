/*
 * Consent request body, serialized by Gson as a single accepted flag.
 */
package com.jalderex.core.domain.entity.account.request

data class PrivacyTermsOptIn(val accepted: Boolean)
