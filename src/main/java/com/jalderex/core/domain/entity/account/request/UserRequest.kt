/*
 * Sign-up body; Gson sends its fields as name, email, password.
 */
package com.jalderex.core.domain.entity.account.request

data class UserRequest(
    val name: String,
    val email: String,
    val password: String
)
