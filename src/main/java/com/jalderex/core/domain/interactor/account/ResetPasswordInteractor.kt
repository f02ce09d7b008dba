/*
 * Requests a password reset for an email and rejects an invalid address with EmailInvalidException
 * before the repository is called.
 */
package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.interactor.common.ValidateEmailInteractor
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable

class ResetPasswordInteractor(
    private val accountRepository: AccountRepository,
    private val validateEmailInteractor: ValidateEmailInteractor,
) {

    fun execute(email: String): Observable<Unit> {
        if (!validateEmailInteractor.execute(email)) {
            return Observable.error(AccountException.EmailInvalidException())
        }
        // Repository failures reach the subscriber without any mapping.
        return accountRepository.resetPassword(email)
    }

}
