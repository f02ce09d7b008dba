/*
 * The user's privacy-terms acceptance, nested inside UserResponse.
 */
package com.jalderex.core.domain.entity.account

data class PrivacyTermsOptIns(val accepted: Boolean)
