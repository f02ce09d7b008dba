/*
 * Checks a new password against its confirmation and the current password, then asks the
 * repository to change it and turns a 403 reply into CurrentPasswordInvalidException. Each local
 * check returns an error observable at once, so the repository call is skipped.
 */
package com.jalderex.core.domain.interactor.account

import com.google.gson.Gson
import com.jalderex.core.domain.entity.account.PasswordError
import com.jalderex.core.domain.exception.AccountException
import com.jalderex.core.domain.interactor.common.ValidatePasswordInteractor
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable
import retrofit2.HttpException

class ChangePasswordInteractor(
    private val accountRepository: AccountRepository,
    private val validatePasswordInteractor: ValidatePasswordInteractor,
) {

    fun execute(
        currentPassword: String,
        newPassword: String,
        confirmPassword: String,
    ): Observable<Unit> {
        // The checks run in a fixed order: validity, then match, then difference from the current
        // password. If the new password fails validation and also differs from its confirmation,
        // only PasswordInvalidException is reported.
        if (!validatePasswordInteractor.execute(newPassword)) {
            return Observable.error(AccountException.PasswordInvalidException())
        }
        if (newPassword != confirmPassword) {
            return Observable.error(AccountException.NewPasswordMatchesException())
        }

        if (currentPassword == newPassword) {
            return Observable.error(AccountException.SamePasswordException())
        }

        // Only an HttpException matching 403 becomes CurrentPasswordInvalidException, carrying the
        // parsed error, or an empty message when the body holds none. Every other failure is handed
        // on unchanged.
        return accountRepository.changePassword(currentPassword, newPassword).onErrorResumeNext { t: Throwable ->
            if (t is HttpException) {
                val response = t.response()
                val gson = Gson()
                // The body is read and parsed for every HttpException, whatever its status. A body
                // that is not JSON leaves passwordError null.
                val passwordError = runCatching { gson.fromJson(response?.errorBody()?.string(), PasswordError::class.java) }.getOrNull()

                if (response?.code() == 403) {
                    return@onErrorResumeNext Observable.error(
                        AccountException.CurrentPasswordInvalidException(
                            passwordError?.error ?: ""
                        )
                    )
                }
            }

            return@onErrorResumeNext Observable.error(t)
        }
    }
}
