package com.jalderex.core.domain.interactor.account

import com.jalderex.core.domain.repository.AccountRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class GetAccessTokenInteractor : KoinComponent {

    /**
     * Resolved lazily through Koin: the repository's own HTTP client needs this interactor.
     */
    val accountRepository: AccountRepository by inject()

    fun execute(): String? = accountRepository.getAccessToken()
}
