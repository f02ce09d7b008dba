/*
 * Decorates every outgoing OkHttp request with device, tracking, content-type and user-agent
 * headers. It also adds an Authorization header when an access token is available, then passes the
 * rebuilt request down the chain. The builder step is exposed separately so subclasses can add
 * more to it before building.
 */
package com.jalderex.core.data.datasource.cloud.interceptor

import com.jalderex.core.domain.interactor.account.GetAccessTokenInteractor
import com.jalderex.core.domain.interactor.common.GetCUIDInteractor
import com.jalderex.core.domain.interactor.common.UserAgentInteractor
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Adds default headers to every request.
 */
open class DefaultInterceptor(
    private val userAgentInteractor: UserAgentInteractor,
    private val cuidInteractor: GetCUIDInteractor,
    private val accessTokenInteractor: GetAccessTokenInteractor,
    private val hasBearer: Boolean = true
) : Interceptor {

    /**
     * addHeader appends, so a header of the same name already on the incoming request is kept next
     * to these rather than replaced.
     */
    fun getDefaultRequestBuilder(request: Request): Request.Builder =
        request.newBuilder()
            .url(request.url)
            .addHeader("X-DeviceId", cuidInteractor.execute())
            .addHeader("X-TrackingId", cuidInteractor.execute())
            .addHeader("Content-Type", "application/json")
            .addHeader("User-Agent", userAgentInteractor.execute())
            .apply {
                // With no token there is no Authorization header at all; with hasBearer true a
                // token abc is sent as Bearer abc, otherwise the raw token is sent.
                val token = accessTokenInteractor.execute()
                if (token != null) {
                    val bearer = if (hasBearer) "Bearer " else ""
                    addHeader("Authorization", "$bearer$token")
                }
            }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder = getDefaultRequestBuilder(request)
        val newRequest = requestBuilder.build()
        return chain.proceed(newRequest)
    }
}
