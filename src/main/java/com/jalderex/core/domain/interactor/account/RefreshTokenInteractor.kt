/*
 * Refreshes the session synchronously through a repository that Koin injects lazily on first
 * access, and returns its possibly null result.
 */
package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.entity.account.response.SessionResponse
import com.jalderex.core.domain.repository.AccountRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RefreshTokenInteractor : KoinComponent {

    val accountRepository: AccountRepository by inject()

    fun execute(): SessionResponse? {
        return accountRepository.refreshToken()
    }
}
