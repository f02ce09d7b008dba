/*
 * Builds the dependency graph: the caller's Client, the preferences-backed stores, one Retrofit,
 * the three service interfaces created from it, and AccountRepositoryImpl exposed as
 * AccountRepository. Retrofit's OkHttp client routes every call through LoginInterceptor. Shared
 * pieces are singles, made once per Koin start on their first lookup, and the use-case interactors
 * are factories. Koin fills the constructor parameters of the singleOf and factoryOf entries from
 * the running context, so each type they need must be resolvable there.
 */
package com.jalderex.core

import com.jalderex.core.data.datasource.cloud.account.AccountCloudRepository
import com.jalderex.core.data.datasource.cloud.account.AccountFacebookCloudRepository
import com.jalderex.core.data.datasource.cloud.account.AccountGoogleCloudRepository
import com.jalderex.core.data.datasource.cloud.interceptor.LoginInterceptor
import com.jalderex.core.data.datasource.local.account.AccountLocalRepository
import com.jalderex.core.data.repository.AccountRepositoryImpl
import com.jalderex.core.domain.interactor.account.ChangeFacebookEmailInteractor
import com.jalderex.core.domain.interactor.account.ChangePasswordInteractor
import com.jalderex.core.domain.interactor.account.CheckFacebookInteractor
import com.jalderex.core.domain.interactor.account.ConfirmEmailInteractor
import com.jalderex.core.domain.interactor.account.ConfirmPasswordInteractor
import com.jalderex.core.domain.interactor.account.GetAccessTokenInteractor
import com.jalderex.core.domain.interactor.account.LoadProfileInteractor
import com.jalderex.core.domain.interactor.account.LoginGoogleInteractor
import com.jalderex.core.domain.interactor.account.LoginInteractor
import com.jalderex.core.domain.interactor.account.RefreshTokenInteractor
import com.jalderex.core.domain.interactor.account.ResetPasswordInteractor
import com.jalderex.core.domain.interactor.common.GetCUIDInteractor
import com.jalderex.core.domain.interactor.common.UserAgentInteractor
import com.jalderex.core.domain.interactor.common.ValidateEmailInteractor
import com.jalderex.core.domain.interactor.common.ValidatePasswordInteractor
import com.jalderex.core.domain.repository.AccountRepository
import java.util.prefs.Preferences
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The Koin module a caller passes to startKoin: the account service at baseUrl, seen as the
 * given client, with local storage in the given preferences node.
 */
fun coreModule(client: Client, baseUrl: String, preferences: Preferences): Module = module {
    // Registers the caller's own instance, so classes such as UserAgentInteractor can receive it
    // by constructor.
    single { client }
    // The local repository and the installation id share one preferences node. Their keys differ,
    // so clearing the account leaves the id in place.
    single { AccountLocalRepository(preferences) }
    single { GetCUIDInteractor(preferences) }
    singleOf(::UserAgentInteractor)
    singleOf(::GetAccessTokenInteractor)
    singleOf(::LoginInterceptor)
    // Retrofit requires baseUrl to end with a slash, and the relative paths in the service
    // interfaces resolve against it. RxJava2CallAdapterFactory.create() executes each call
    // synchronously on the thread that subscribes.
    single {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().addInterceptor(get<LoginInterceptor>()).build())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    single { get<Retrofit>().create(AccountCloudRepository::class.java) }
    single { get<Retrofit>().create(AccountGoogleCloudRepository::class.java) }
    single { get<Retrofit>().create(AccountFacebookCloudRepository::class.java) }
    // bind makes get<AccountRepository>() return this same single instance.
    singleOf(::AccountRepositoryImpl) bind AccountRepository::class

    // Factories give a new instance on every get.
    factoryOf(::ValidateEmailInteractor)
    factoryOf(::ValidatePasswordInteractor)
    factoryOf(::LoginInteractor)
    factoryOf(::ConfirmEmailInteractor)
    factoryOf(::LoginGoogleInteractor)
    factoryOf(::CheckFacebookInteractor)
    factoryOf(::ChangeFacebookEmailInteractor)
    factoryOf(::LoadProfileInteractor)
    factoryOf(::ResetPasswordInteractor)
    factoryOf(::ConfirmPasswordInteractor)
    factoryOf(::ChangePasswordInteractor)
    factoryOf(::RefreshTokenInteractor)
}
