/*
 * A value type holding one error description text.
 */
package com.jalderex.core.domain.entity.account

data class AccountError(val description: String)
