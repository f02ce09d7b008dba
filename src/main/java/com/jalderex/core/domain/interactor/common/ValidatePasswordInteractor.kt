package com.jalderex.core.domain.interactor.common

class ValidatePasswordInteractor {
    /**
     * The login passes its own minimum; new passwords take the stricter default.
     */
    fun execute(password: String, minLength: Int = 8): Boolean = password.length >= minLength
}
