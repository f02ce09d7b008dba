/*
 * Sets a new password with a token after checking that it matches its confirmation and passes
 * validation; repository errors are returned without mapping.
 */
package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.interactor.common.ValidatePasswordInteractor
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable

class ConfirmPasswordInteractor(
    private val accountRepository: AccountRepository,
    private val passwordInteractor: ValidatePasswordInteractor,
) {
    fun execute(newPassword: String, confirmPassword: String, token: String): Observable<Unit> {
        // The match is checked before validity, the reverse of ChangePasswordInteractor, so a
        // mismatched invalid pair reports NewPasswordMatchesException.
        if (newPassword != confirmPassword) {
            return Observable.error(AccountException.NewPasswordMatchesException())
        }

        if (!passwordInteractor.execute(newPassword)) {
            return Observable.error(AccountException.PasswordInvalidException())
        }
        return accountRepository.confirmPassword(newPassword, token)
    }
}
