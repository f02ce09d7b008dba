/*
 * Sealed, so a when over these subtypes is exhaustive. Validation subtypes such as
 * EmailInvalidException fail before any request is sent. The subtypes that take text are built
 * from a failed service response, using the description or error field of its JSON body.
 */
package com.jalderex.core.domain.exception

/**
 * Failures of the account interactors. Each keeps the text it is given as its message.
 */
sealed class AccountException(message: String? = null) : Exception(message) {
    class EmailInvalidException : AccountException()
    class PasswordInvalidException : AccountException()
    class NewPasswordMatchesException : AccountException()
    class SamePasswordException : AccountException()
    class SameEmailException : AccountException()
    class UserNotLoggedException : AccountException()
    class FacebookNotExistsException : AccountException()
    class ExpiredTokenExceptions : AccountException()
    class EmailNotVerifiedException(message: String? = null) : AccountException(message)
    class CredentialsExceptions(message: String) : AccountException(message)
    class TemporaryPasswordMatchesException(message: String) : AccountException(message)
    class CurrentPasswordInvalidException(message: String) : AccountException(message)
    class EmailAlreadyExistsException(message: String) : AccountException(message)
}
