/*
 * Profile update body; the name is its only field.
 */
package com.jalderex.core.domain.entity.account.request

data class UserUpdateProfileRequest(val name: String)
