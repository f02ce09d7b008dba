/*
 * Checks an email against its confirmation and validates it locally, then asks the account
 * repository to change the Facebook email and turns some HTTP failures into account exceptions.
 * Local failures come back as error observables, so the repository is not called for them.
 */
package com.jalderex.core.domain.interactor.account

import com.google.gson.Gson
import com.jalderex.core.domain.entity.account.FieldErrors
import com.jalderex.core.domain.entity.account.response.SessionResponse
import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.interactor.common.ValidateEmailInteractor
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable
import retrofit2.HttpException

class ChangeFacebookEmailInteractor(
    private val validateEmailInteractor: ValidateEmailInteractor,
    private val accountRepository: AccountRepository,
) {

    fun execute(
        email: String,
        emailConfirm: String,
        facebookToken: String,
    ): Observable<SessionResponse> {
        // This runs before the validity check, so a mismatched pair reports SameEmailException
        // even when both addresses are malformed.
        if (email != emailConfirm) {
            return Observable.error(AccountException.SameEmailException())
        }

        if (!validateEmailInteractor.execute(email)) {
            return Observable.error(AccountException.EmailInvalidException())
        }

        // A 400 status becomes EmailAlreadyExistsException and a 422 becomes
        // EmailNotVerifiedException. Any other status, a null response or a non-HTTP failure
        // passes through unchanged.
        return accountRepository.changeFacebookEmail(email, facebookToken)
            .onErrorResumeNext { exception: Throwable ->
                if (exception is HttpException) {
                    val response = exception.response()
                    val gson = Gson()
                    // The body is parsed for every HttpException, before either value is compared; a
                    // body that is not JSON leaves it null.
                    val fieldErrors =
                        runCatching { gson.fromJson(response?.errorBody()?.string(), FieldErrors::class.java) }.getOrNull()
                    if (response?.code() == 400) {
                        // A null body or error field yields an empty message.
                        return@onErrorResumeNext Observable.error(AccountException.EmailAlreadyExistsException(fieldErrors?.error ?: ""))
                    }
                    // This is reached only when the status is not 400, so the parsed body goes
                    // unused on this path.
                    if (response?.code() == 422) {
                        return@onErrorResumeNext Observable.error(AccountException.EmailNotVerifiedException())
                    }
                }
                return@onErrorResumeNext Observable.error(exception)
            }
    }
}
