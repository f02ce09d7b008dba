/*
 * Signs in with a Google token, first asking the repository whether an account exists for it.
 */
package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.entity.account.response.SessionResponse
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable

class LoginGoogleInteractor(
    private val accountRepository: AccountRepository,
) {

    fun execute(googleToken: String, email: String): Observable<SessionResponse> {
        return accountRepository.checkIfGoogleAccountExists(googleToken)
            .flatMap { googleAccountExists ->
                if (googleAccountExists) {
                    accountRepository.loginGoogle(googleToken)
                } else {
                    accountRepository.confirmGoogleEmail(email, googleToken)
                }
            }
    }
}
