/*
 * Retrofit interface for the account endpoints, with paths relative to the base URL. Most calls
 * return an Observable that sends its request when subscribed. refreshToken returns a Call
 * instead, so it can be executed synchronously. Login and refresh are form-encoded and the rest
 * send JSON bodies through Gson. signUp and sendLGPDConsent leave out some or all of the alias and
 * source query parameters.
 */
package com.jalderex.core.data.datasource.cloud.account

import com.jalderex.core.domain.entity.account.request.PrivacyTermsOptIn
import com.jalderex.core.domain.entity.account.request.UserRequest
import com.jalderex.core.domain.entity.account.request.UserUpdateProfileRequest
import com.jalderex.core.domain.entity.account.response.SessionResponse
import com.jalderex.core.domain.entity.account.response.UserResponse
import io.reactivex.Observable
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * The REST account service. Alias and source travel as query parameters.
 */
interface AccountCloudRepository {
    /**
     * Fields are encoded in parameter order, so the body reads username, password, grant_type.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun login(
        @Field("username") email: String,
        @Field("password") password: String,
        @Field("grant_type") grantType: String,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<SessionResponse>

    /**
     * Returns Call rather than Observable, so the repository can refresh synchronously and hand
     * back the session directly.
     */
    @FormUrlEncoded
    @POST("oauth/refresh")
    fun refreshToken(
        @Field("refresh_token") refreshToken: String,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Call<SessionResponse>

    @POST("accounts/logout")
    fun logout(@Query("alias") alias: String, @Query("source") source: String): Observable<Unit>

    /**
     * Sends only source; the body serializes UserRequest as name, email, password.
     */
    @POST("accounts")
    fun signUp(@Body request: UserRequest, @Query("source") source: String): Observable<Unit>

    @GET("accounts/me")
    fun loadProfile(@Query("alias") alias: String, @Query("source") source: String): Observable<UserResponse>

    @PUT("accounts/me")
    fun updateProfile(
        @Body request: UserUpdateProfileRequest,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<UserResponse>

    /**
     * Body keys are newPassword and oldPassword.
     */
    @PUT("accounts/me/password")
    fun changePassword(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<Unit>

    /**
     * Carries no query parameters at all.
     */
    @POST("accounts/me/privacy-terms")
    fun sendLGPDConsent(@Body privacyTermsOptIn: PrivacyTermsOptIn): Observable<Unit>

    /**
     * Body carries the confirmation token under the key token.
     */
    @POST("accounts/confirmation")
    fun confirmEmail(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<Unit>

    /**
     * Body is the single key email.
     */
    @POST("accounts/password/reset")
    fun resetPassword(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<Unit>

    /**
     * Body keys are password and token.
     */
    @POST("accounts/password/confirmation")
    fun confirmPassword(
        @Body body: Map<String, String>,
        @Query("alias") alias: String,
        @Query("source") source: String
    ): Observable<Unit>
}
