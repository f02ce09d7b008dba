/*
 * Confirms an email with a token through the repository and reports a 403 reply as
 * ExpiredTokenExceptions.
 */
package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable
import retrofit2.HttpException

class ConfirmEmailInteractor(
    private val accountRepository: AccountRepository,
) {

    fun execute(token: String): Observable<Unit> {
        return accountRepository.confirmEmail(token)
            .onErrorResumeNext { exception: Throwable ->
                if (exception is HttpException) {
                    val response = exception.response()
                    // A null response or any other status falls through to the original exception.
                    // No error body is read here.
                    if (response?.code() == 403) {
                        return@onErrorResumeNext Observable.error(AccountException.ExpiredTokenExceptions())
                    }
                }

                return@onErrorResumeNext Observable.error(exception)
            }
    }
}
