/*
 * A value type holding an optional error text, which may be null.
 */
package com.jalderex.core.domain.entity.account

data class FieldErrors(val error: String?)
