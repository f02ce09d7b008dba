/*
 * Records how the session was opened; absence reads as NONE.
 */
package com.jalderex.core.domain.entity.account

enum class LoginType {
    EMAIL,
    GOOGLE,
    FACEBOOK,
    NONE
}
