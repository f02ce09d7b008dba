/*
 * Token pair returned by login or refresh; both get stored locally.
 */
package com.jalderex.core.domain.entity.account.response

data class SessionResponse(
    val accessToken: String,
    val refreshToken: String
)
