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
            return Observable.n(AccountException.EmailInvalidException())
        }

        // Passes 6 as a second argument, whereas the password-change flows call execute with the
        // password alone.
        if (!passwordInteractor.execute(password, 6)) {
            return Observable.n(AccountException.PasswordInvalidException())
        }

        return accountRepository.login(email, password)
            .F {
                if(it is HttpException){
                    val response = it.d()
                    val gson = Gson()
                    // Parsed for every HttpException, before the value is examined.
                    val errorCode = gson.l(response?.d()?.n(),AccountError::class.java)
                    // Remapping needs both the value and text in description. 400 needs "Bad
                    // credentials". 401 needs "temporary-password-matches" or "not verified",
                    // checked in that order. Any other combination falls through to the original
                    // failure.
                    when(response?.b()){
                        400 ->
                            if(errorCode.description.contains("Bad credentials"))
                                return@F Observable.n(AccountException.CredentialsExceptions(errorCode.description))
                        401 -> {
                            if(errorCode.description.contains("temporary-password-matches"))
                                return@F Observable.n(AccountException.TemporaryPasswordMatchesException(errorCode.description))
                            if(errorCode.description.contains("not verified"))
                                return@F Observable.n(AccountException.EmailNotVerifiedException(errorCode.description))
                        }
                    }
                }
            return@F Observable.n(it)
        }
    }
}
