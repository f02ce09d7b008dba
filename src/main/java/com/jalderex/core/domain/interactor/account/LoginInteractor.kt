/*
 * Validates login input locally, calls the repository to log in, and maps selected HTTP error
 * bodies to account exceptions. Each local check returns an error observable before the repository
 * is reached. The error mapping only replaces failures, so successful sessions pass through.
 */
package com.jalderex.core.domain.interactor.account

import com.google.gson.Gson
import com.jalderex.core.domain.entity.account.AccountError
import com.jalderex.core.domain.entity.account.response.SessionResponse
import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.interactor.common.ValidateEmailInteractor
import com.jalderex.core.domain.interactor.common.ValidatePasswordInteractor
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable
import retrofit2.HttpException

class LoginInteractor(
    private val accountRepository: AccountRepository,
    private val validateEmailInteractor: ValidateEmailInteractor,
    private val passwordInteractor: ValidatePasswordInteractor,
) {

    fun execute(email: String, password: String): Observable<SessionResponse> {
        if (!validateEmailInteractor.execute(email)) {
            return Observable.error(AccountException.EmailInvalidException())
        }

        // Unlike the other password checks in these interactors, this call passes a second
        // argument, 6.
        if (!passwordInteractor.execute(password, 6)) {
            return Observable.error(AccountException.PasswordInvalidException())
        }

        return accountRepository.login(email, password)
            .onErrorResumeNext { exception: Throwable ->
                if(exception is HttpException){
                    val response = exception.response()
                    val gson = Gson()
                    // Parsed for every HttpException, before the value is examined; a body that is not
                    // JSON leaves it null.
                    val accountError = runCatching { gson.fromJson(response?.errorBody()?.string(),AccountError::class.java) }.getOrNull()
                    // Mapping depends on both the status and the description text. A 400 needs
                    // "Bad credentials". A 401 checks "temporary-password-matches" before "not
                    // verified", so a description containing both becomes
                    // TemporaryPasswordMatchesException. A matching status without matching text,
                    // any other status, or a null response falls through to the original
                    // exception.
                    when(response?.code()){
                        400 ->
                            if(accountError?.description?.contains("Bad credentials") == true)
                                // The description is known to be non-null here because the
                                // contains check returned true.
                                return@onErrorResumeNext Observable.error(AccountException.CredentialsExceptions(accountError.description))
                        401 -> {
                            if(accountError?.description?.contains("temporary-password-matches") == true)
                                return@onErrorResumeNext Observable.error(AccountException.TemporaryPasswordMatchesException(accountError.description))
                            if(accountError?.description?.contains("not verified") == true)
                                return@onErrorResumeNext Observable.error(AccountException.EmailNotVerifiedException(accountError.description))
                        }
                    }
                }
            return@onErrorResumeNext Observable.error(exception)
        }
    }
}
