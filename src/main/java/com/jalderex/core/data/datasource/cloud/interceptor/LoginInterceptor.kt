/*
 * Extends the default headers for login calls by appending client_id and client_secret query
 * parameters and an X-Account-Client-Id header, all taken from the client's portal and secret.
 */
package com.jalderex.core.data.datasource.cloud.interceptor

import com.jalderex.core.Client
import com.jalderex.core.domain.interactor.account.GetAccessTokenInteractor
import com.jalderex.core.domain.interactor.common.GetCUIDInteractor
import com.jalderex.core.domain.interactor.common.UserAgentInteractor
import okhttp3.Interceptor
import okhttp3.Response

class LoginInterceptor(
    userAgentInteractor: UserAgentInteractor,
    cuidInteractor: GetCUIDInteractor,
    accessTokenInteractor: GetAccessTokenInteractor,
    val client: Client
) : DefaultInterceptor(userAgentInteractor, cuidInteractor, accessTokenInteractor) {
    override fun intercept(chain: Interceptor.Chain): Response {
        val url = chain.request().url
            .newBuilder()
            .addQueryParameter("client_id", client.portal.value)
            .addQueryParameter("client_secret", client.clientSecret)
            .build()
        // The URL set here replaces the one the default builder copied from the original request,
        // so the added query parameters reach the server.
        val newRequest = getDefaultRequestBuilder(chain.request())
            .addHeader("X-Account-Client-Id", client.portal.value)
            .url(url)
            .build()
        return chain.proceed(newRequest)
    }
}
