/*
 * Domain contract that the interactors call. Network operations return Observables, while
 * isLogged, the token accessors and refreshToken answer synchronously. The tests show that login,
 * the social logins and refresh store the returned tokens locally. They also show that logout
 * clears the account only after the service accepts it.
 */
package com.jalderex.core.domain.repository

import com.jalderex.core.domain.entity.account.request.PrivacyTermsOptIn
import com.jalderex.core.domain.entity.account.request.UserRequest
import com.jalderex.core.domain.entity.account.request.UserUpdateProfileRequest
import com.jalderex.core.domain.entity.account.response.SessionResponse
import com.jalderex.core.domain.entity.account.response.UserResponse
import io.reactivex.Observable

interface AccountRepository {
    fun login(email: String, password: String): Observable<SessionResponse>
    fun logout(): Observable<Unit>
    fun signUp(request: UserRequest): Observable<Unit>
    /**
     * Without forceReload, a cached user is returned with no request; true always asks the service
     * and overwrites the cache.
     */
    fun loadProfile(forceReload: Boolean): Observable<UserResponse>
    fun updateProfile(request: UserUpdateProfileRequest): Observable<UserResponse>
    fun resetPassword(email: String): Observable<Unit>
    fun changePassword(currentPassword: String, newPassword: String): Observable<Unit>
    /**
     * True once an access token is stored, even with no user; sign up alone leaves it false.
     */
    fun isLogged(): Boolean
    fun getAccessToken(): String?
    fun saveAccessToken(token: String): String?
    fun confirmEmail(token: String): Observable<Unit>
    fun confirmPassword(password: String, token: String): Observable<Unit>
    fun loginGoogle(googleToken: String): Observable<SessionResponse>
    fun loginFacebook(facebookToken: String): Observable<SessionResponse>
    fun checkIfFacebookAccountExists(facebookToken: String): Observable<Unit>
    fun checkIfGoogleAccountExists(googleToken: String): Observable<Boolean>
    fun changeFacebookEmail(email: String, facebookToken: String): Observable<SessionResponse>
    fun confirmFacebookEmail(email: String, facebookToken: String): Observable<SessionResponse>
    fun confirmGoogleEmail(email: String, googleToken: String): Observable<SessionResponse>
    fun sendLGPDConsent(privacyTermsOptIn: PrivacyTermsOptIn): Observable<Unit>
    /**
     * Blocking call; it uses the stored refresh token and stores both new tokens.
     */
    fun refreshToken(): SessionResponse?
}
