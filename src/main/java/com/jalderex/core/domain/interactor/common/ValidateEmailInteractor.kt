/*
 * Accepts one @, no whitespace, and a dot inside the domain.
 */
package com.jalderex.core.domain.interactor.common

class ValidateEmailInteractor {
    private val pattern = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

    fun execute(email: String): Boolean = pattern.matches(email)
}
