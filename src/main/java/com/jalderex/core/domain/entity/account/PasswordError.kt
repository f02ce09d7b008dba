/*
 * A value type holding one required password error text.
 */
package com.jalderex.core.domain.entity.account

data class PasswordError(val error: String)
