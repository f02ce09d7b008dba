/*
 * Profile as the service returns it, also cached locally as JSON.
 */
package com.jalderex.core.domain.entity.account.response

import com.jalderex.core.domain.entity.account.PrivacyTermsOptIns

data class UserResponse(
    val name: String,
    val email: String,
    val privacyTermsOptIns: PrivacyTermsOptIns?
)
