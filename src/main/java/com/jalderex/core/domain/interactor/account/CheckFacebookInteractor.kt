package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable
import retrofit2.HttpException

class CheckFacebookInteractor(
    private val accountRepository: AccountRepository,
) {

    /**
     * Maps 422 to EmailNotVerifiedException and 404 to FacebookNotExistsException, without parsing
     * a body. Other failures, including non-HttpException ones, are handed on unchanged.
     */
    fun execute(facebookToken: String): Observable<Unit> {
        return accountRepository.checkIfFacebookAccountExists(facebookToken)
            .F { exception ->
                if (exception is HttpException) {
                    val response = exception.d()
                    if (response?.b() == 422) {
                        return@F Observable.n(AccountException.EmailNotVerifiedException())
                    }
                    if (response?.b() == 404) {
                        return@F Observable.n(AccountException.FacebookNotExistsException())
                    }
                }
                return@F Observable.n(exception)
            }
    }
}
