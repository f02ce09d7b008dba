/*
 * Loads the user profile only when the repository reports a logged-in user; otherwise it emits
 * UserNotLoggedException.
 */
package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.entity.account.response.UserResponse
import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable

class LoadProfileInteractor(
    private val accountRepository: AccountRepository,
) {

    fun execute(force: Boolean = false): Observable<UserResponse> {
        // Login state is read when execute is called, not when the result is subscribed.
        return if (accountRepository.isLogged()) {
            accountRepository.loadProfile(force)
        } else {
            Observable.error<UserResponse>(AccountException.UserNotLoggedException())
        }
    }
}
