/*
 * Asks the repository whether a Facebook token has an account and maps two HTTP statuses to
 * account exceptions.
 */
package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable
import retrofit2.HttpException

class CheckFacebookInteractor(
    private val accountRepository: AccountRepository,
) {

    fun execute(facebookToken: String): Observable<Unit> {
        return accountRepository.checkIfFacebookAccountExists(facebookToken)
            .onErrorResumeNext { exception: Throwable ->
                if (exception is HttpException) {
                    val response = exception.response()
                    if (response?.code() == 422) {
                        return@onErrorResumeNext Observable.error(AccountException.EmailNotVerifiedException())
                    }
                    if (response?.code() == 404) {
                        return@onErrorResumeNext Observable.error(AccountException.FacebookNotExistsException())
                    }
                }
                return@onErrorResumeNext Observable.error(exception)
            }
    }
}
