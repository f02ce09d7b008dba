/*
 * Sets each test up with a fresh Koin container from coreModule, pointed at a local MockWebServer
 * and a Preferences node of its own, plus helpers to queue canned responses and check sent
 * requests. start must run before koin, repository, local or get are used, and stop clears all
 * three so tests stay apart.
 */
package com.jalderex.core

import com.jalderex.core.data.datasource.local.account.AccountLocalRepository
import com.jalderex.core.domain.repository.AccountRepository
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.koin.core.Koin
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

/**
 * Starts the library's Koin module against a MockWebServer, on a Preferences node of its own.
 */
abstract class ServiceTest {
    val server = MockWebServer()
    /**
     * The random UUID keeps each instance's stored values apart from other tests, and stop removes
     * the node.
     */
    val preferences: Preferences = Preferences.userRoot().node("jalderex-test/" + UUID.randomUUID())
    val userJson = """{"name":"Ana","email":"ana@mail.com"}"""
    lateinit var koin: Koin
    val repository get() = koin.get<AccountRepository>()
    val local get() = koin.get<AccountLocalRepository>()

    inline fun <reified T : Any> get() = koin.get<T>()

    @BeforeEach
    fun start() {
        val client = Client(Client.Portal("app-id", "app", "jvm"), "app-secret")
        koin = startKoin { modules(coreModule(client, server.url("/").toString(), preferences)) }.koin
    }

    @AfterEach
    fun stop() {
        stopKoin()
        server.shutdown()
        preferences.removeNode()
    }

    fun answer(code: Int = 200, body: String = "{}") =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    fun answerSession(access: String = "a1", refresh: String = "r1") =
        answer(body = """{"accessToken":"$access","refreshToken":"$refresh"}""")

    /**
     * Waits up to one second for the next request, and if none came the !! throws and the test
     * fails. The route reads like "POST /oauth/token", the path without its query.
     */
    fun assertSent(route: String, body: String): RecordedRequest = server.takeRequest(1, TimeUnit.SECONDS)!!.also {
        assertEquals(route, "${it.method} ${it.requestUrl!!.encodedPath}")
        assertEquals(body, it.body.readUtf8())
    }
}
