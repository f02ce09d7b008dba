/*
 * Retrofit interface for Google sign-in, with the same three calls as the Facebook one.
 * LoginGoogleInteractor calls check first, then login on success or emailConfirmation on a 404.
 * The email is passed only on that second path.
 */
package com.jalderex.core.data.datasource.cloud.account

import com.jalderex.core.domain.entity.account.response.SessionResponse
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Google sign-in through the account service; the body carries the Google access_token.
 */
interface AccountGoogleCloudRepository {
    @POST("google/check")
    fun checkIfAccountExists(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<Unit>

    @POST("google/login")
    fun login(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<SessionResponse>

    @POST("google/email-confirmation")
    fun emailConfirmation(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<SessionResponse>
}
