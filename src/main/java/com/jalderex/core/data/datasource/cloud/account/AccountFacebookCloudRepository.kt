/*
 * Retrofit interface for Facebook sign-in: a check whether an account exists for the token, a
 * login, and an email confirmation whose body adds email. The check returns no payload, so its
 * outcome is carried by the status code. CheckFacebookInteractor maps 404 to
 * FacebookNotExistsException and 422 to EmailNotVerifiedException.
 */
package com.jalderex.core.data.datasource.cloud.account

import com.jalderex.core.domain.entity.account.response.SessionResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Facebook sign-in through the account service; the body carries the Facebook access_token.
 */
interface AccountFacebookCloudRepository {
    @POST("facebook/check")
    fun checkIfAccountExists(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<Unit>

    @POST("facebook/login")
    fun login(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<SessionResponse>

    @POST("facebook/email-confirmation")
    fun emailConfirmation(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<SessionResponse>
}
