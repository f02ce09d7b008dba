/*
 * Implements the account repository by forwarding each operation to the email, Google or Facebook
 * cloud source with the portal alias and source, and copies successful results into the local
 * store. Login-style calls save access and refresh tokens and a login type, logout clears the
 * stored account, and profile calls keep a cached user. The local side effects run in doOnNext, so
 * they happen only when the cloud observable emits, before downstream subscribers see the value;
 * an error leaves local state untouched. Token refresh is the one blocking call.
 */
package com.jalderex.core.data.repository

import com.jalderex.core.Client
import com.jalderex.core.data.datasource.cloud.account.AccountCloudRepository
import com.jalderex.core.data.datasource.cloud.account.AccountFacebookCloudRepository
import com.jalderex.core.data.datasource.cloud.account.AccountGoogleCloudRepository
import com.jalderex.core.data.datasource.local.account.AccountLocalRepository
import com.jalderex.core.domain.entity.account.LoginType
import com.jalderex.core.domain.entity.account.PrivacyTermsOptIns
import com.jalderex.core.domain.entity.account.request.PrivacyTermsOptIn
import com.jalderex.core.domain.entity.account.request.UserRequest
import com.jalderex.core.domain.entity.account.request.UserUpdateProfileRequest
import com.jalderex.core.domain.entity.account.response.SessionResponse
import com.jalderex.core.domain.entity.account.response.UserResponse
import com.jalderex.core.domain.repository.AccountRepository
import io.reactivex.Observable
import retrofit2.HttpException

internal class AccountRepositoryImpl(
    private val cloud: AccountCloudRepository,
    private val local: AccountLocalRepository,
    private val googleCloud: AccountGoogleCloudRepository,
    private val facebookCloud: AccountFacebookCloudRepository,
    private val client: Client
) : AccountRepository {
    /**
     * Uses the password grant; the returned session's tokens are saved and the login type is
     * marked EMAIL.
     */
    override fun login(email: String, password: String): Observable<SessionResponse> {
        return cloud.login(email, password, "password", client.portal.alias, client.portal.source)
            .doOnNext {
                local.accessToken = it.accessToken
                local.refreshToken = it.refreshToken
                local.loginType = LoginType.EMAIL
            }
    }

    /**
     * Local account data is wiped only after the server call emits, so a failed logout keeps the
     * user signed in locally.
     */
    override fun logout() = cloud.logout(
        client.portal.alias,
        client.portal.source
    )
        .doOnNext {
            local.deleteAccount()
            local.loginType = LoginType.NONE
        }

    /**
     * Only the login type is recorded; no tokens are stored, so isLogged stays false until a
     * separate login.
     */
    override fun signUp(request: UserRequest): Observable<Unit> {
        return cloud.signUp(request, client.portal.source)
            .doOnNext { local.loginType = LoginType.EMAIL }
    }

    /**
     * Serves the cached user without a network call unless forceReload is true or no user is
     * stored; a fresh load overwrites the cache.
     */
    override fun loadProfile(forceReload: Boolean) =
        if (local.hasUser && !forceReload) Observable.just(local.user)
        else cloud.loadProfile(client.portal.alias, client.portal.source).doOnNext { local.user = it }

    override fun updateProfile(request: UserUpdateProfileRequest) = cloud.updateProfile(
        request,
        client.portal.alias,
        client.portal.source
    ).doOnNext {
        local.user = it
    }

    override fun resetPassword(email: String): Observable<Unit> = cloud.resetPassword(
        mapOf("email" to email),
        client.portal.alias,
        client.portal.source
    )

    override fun changePassword(currentPassword: String, newPassword: String): Observable<Unit> {
        val body = mapOf(
            "newPassword" to newPassword,
            "oldPassword" to currentPassword
        )

        return cloud.changePassword(body, client.portal.alias, client.portal.source)
    }

    /**
     * Reports only that a token is stored, not that the server still accepts it.
     */
    override fun isLogged(): Boolean = local.accessToken != null

    override fun getAccessToken(): String? = local.accessToken

    /**
     * Returns what the local store holds after the write, read back rather than echoing the
     * argument.
     */
    override fun saveAccessToken(token: String): String? {
        local.accessToken = token
        return local.accessToken
    }

    /**
     * Marks the login type EMAIL but stores no tokens.
     */
    override fun confirmEmail(token: String): Observable<Unit> {
        val body = mapOf(
            "token" to token
        )
        return cloud.confirmEmail(
            body,
            client.portal.alias,
            client.portal.source
        )
            .doOnNext {
                local.loginType = LoginType.EMAIL
            }
    }

    override fun confirmPassword(password: String, token: String): Observable<Unit> {
        val body = mapOf(
            "password" to password,
            "token" to token
        )
        return cloud.confirmPassword(
            body,
            client.portal.alias,
            client.portal.source
        )
    }

    /**
     * Google sign-in clears the facebookLogin flag while Facebook sign-in sets it, so the flag
     * follows which provider issued the current tokens.
     */
    override fun loginGoogle(googleToken: String) =
        googleCloud.login(
            mapOf("access_token" to googleToken),
            client.portal.alias,
            client.portal.source
        )
            .doOnNext {
                local.accessToken = it.accessToken
                local.refreshToken = it.refreshToken
                local.facebookLogin = false
                local.loginType = LoginType.GOOGLE
            }

    override fun loginFacebook(facebookToken: String) =
        facebookCloud.login(
            mapOf("access_token" to facebookToken),
            client.portal.alias,
            client.portal.source
        )
            .doOnNext {
                local.accessToken = it.accessToken
                local.refreshToken = it.refreshToken
                local.facebookLogin = true
                local.loginType = LoginType.FACEBOOK
            }

    override fun checkIfFacebookAccountExists(facebookToken: String) =
        facebookCloud.checkIfAccountExists(
            mapOf("access_token" to facebookToken),
            client.portal.alias,
            client.portal.source
        )

    /**
     * Any emitted value maps to true. An HttpException with code 404 becomes false; other HTTP
     * codes and non-HTTP errors are rethrown inside onErrorReturn and still reach subscribers as
     * errors. For example, 404 yields false and 500 yields an error.
     */
    override fun checkIfGoogleAccountExists(googleToken: String) =
        googleCloud.checkIfAccountExists(
            mapOf("access_token" to googleToken),
            client.portal.alias,
            client.portal.source
        )
            .flatMap { Observable.just(true) }
            .onErrorReturn { error ->
                (error as? HttpException)?.let { exception ->
                    when (exception.code()) {
                        404 -> false
                        else -> throw exception
                    }
                } ?: throw error
            }

    /**
     * Calls the same email-confirmation endpoint as confirmFacebookEmail but keeps nothing
     * locally.
     */
    override fun changeFacebookEmail(email: String, facebookToken: String) =
        facebookCloud.emailConfirmation(
            mapOf(
                "access_token" to facebookToken,
                "email" to email
            ),
            client.portal.alias,
            client.portal.source
        )

    /**
     * Treats the confirmation response as a session and stores it as a Facebook login.
     */
    override fun confirmFacebookEmail(email: String, facebookToken: String) =
        facebookCloud.emailConfirmation(
            mapOf(
                "access_token" to facebookToken,
                "email" to email
            ),
            client.portal.alias,
            client.portal.source
        ).doOnNext {
            local.accessToken = it.accessToken
            local.refreshToken = it.refreshToken
            local.facebookLogin = true
            local.loginType = LoginType.FACEBOOK
        }

    override fun confirmGoogleEmail(email: String, googleToken: String) =
        googleCloud.emailConfirmation(
            mapOf(
                "access_token" to googleToken,
                "email" to email
            ),
            client.portal.alias,
            client.portal.source
        ).doOnNext {
            local.accessToken = it.accessToken
            local.refreshToken = it.refreshToken
            local.facebookLogin = false
            local.loginType = LoginType.GOOGLE
        }

    override fun sendLGPDConsent(privacyTermsOptIn: PrivacyTermsOptIn) =
        cloud.sendLGPDConsent(privacyTermsOptIn)
            .doOnNext {
                // Only the cached user's opt-in is updated from the value that was sent; when no
                // user is cached, the cache stays null.
                local.user = local.user?.copy(
                    privacyTermsOptIns = PrivacyTermsOptIns(
                        privacyTermsOptIn.accepted
                    )
                )
            }

    /**
     * Blocks the calling thread through execute. It throws if no refresh token is stored; a
     * non-successful response gives a null body, so null is returned and the stored tokens stay as
     * they were.
     */
    override fun refreshToken(): SessionResponse? {
        val refreshToken = local.refreshToken!!
        return cloud.refreshToken(
            refreshToken,
            client.portal.alias,
            client.portal.source
        )
            .execute()
            .body()
            ?.also {
                local.accessToken = it.accessToken
                local.refreshToken = it.refreshToken
            }
    }
}
