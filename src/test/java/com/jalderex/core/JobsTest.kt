/*
 * Exercises each public job once through the Koin module against the recording server from
 * ServiceTest. Each test queues the answers, runs the interactor or repository call, then checks
 * the exact request line and body and what was left in AccountLocalRepository. Answers are
 * consumed in the order they are queued, so a test that makes two calls queues two answers first.
 */
package com.jalderex.core

import com.jalderex.core.domain.entity.account.LoginType
import com.jalderex.core.domain.entity.account.PrivacyTermsOptIns
import com.jalderex.core.domain.entity.account.request.PrivacyTermsOptIn
import com.jalderex.core.domain.entity.account.request.UserRequest
import com.jalderex.core.domain.entity.account.request.UserUpdateProfileRequest
import com.jalderex.core.domain.entity.account.response.UserResponse
import com.jalderex.core.domain.exception.AccountException.*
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
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.koin.core.context.stopKoin

/** One test a job of the library, through the Koin module as a caller starts it. */
class JobsTest : ServiceTest() {
    @Test
    fun `email login stores the session`() {
        // "secret" passes because the login check takes a shorter minimum than the eight-character
        // default for new passwords.
        answerSession()
        assertEquals("a1", get<LoginInteractor>().execute("ana@mail.com", "secret").blockingFirst().accessToken)
        // Form encoding escapes the @ as %40, and the fields follow the order of the login
        // parameters.
        assertSent("POST /oauth/token", "username=ana%40mail.com&password=secret&grant_type=password")
        assertEquals(listOf("a1", "r1", LoginType.EMAIL), listOf(local.accessToken, local.refreshToken, local.loginType))
    }

    @Test
    fun `sign up creates the account without logging in`() {
        answer()
        repository.signUp(UserRequest("Ana", "ana@mail.com", "secret12")).blockingFirst()
        assertSent("POST /accounts", """{"name":"Ana","email":"ana@mail.com","password":"secret12"}""")
        // Sign up records EMAIL as the login type even though no tokens are stored, which is why
        // isLogged stays false.
        assertEquals(LoginType.EMAIL, local.loginType)
        assertFalse(repository.isLogged())
    }

    @Test
    fun `confirm email sends the token`() {
        answer()
        get<ConfirmEmailInteractor>().execute("tok").blockingFirst()
        assertSent("POST /accounts/confirmation", """{"token":"tok"}""")
    }

    @Test
    fun `google sign-in logs in an existing account`() {
        // The empty 200 answers the check, so the interactor goes on to google/login and takes the
        // queued session.
        answer()
        answerSession()
        get<LoginGoogleInteractor>().execute("g1", "ana@mail.com").blockingFirst()
        assertSent("POST /google/check", """{"access_token":"g1"}""")
        assertSent("POST /google/login", """{"access_token":"g1"}""")
        assertEquals(listOf("a1", LoginType.GOOGLE, false), listOf(local.accessToken, local.loginType, local.facebookLogin))
    }

    @Test
    fun `facebook check maps 404 to a missing account`() {
        // A 404 on the check becomes FacebookNotExistsException rather than an HttpException.
        answer(404)
        get<CheckFacebookInteractor>().execute("f1").test().assertError(FacebookNotExistsException::class.java)
        assertSent("POST /facebook/check", """{"access_token":"f1"}""")
    }

    @Test
    fun `facebook login and email confirmation store the session`() {
        answerSession()
        answerSession("a2", "r2")
        repository.loginFacebook("f1").blockingFirst()
        assertEquals(listOf("a1", LoginType.FACEBOOK, true), listOf(local.accessToken, local.loginType, local.facebookLogin))
        // Resetting these fields first proves that confirmFacebookEmail writes them itself, rather
        // than leaving the values from loginFacebook.
        local.loginType = LoginType.NONE
        local.facebookLogin = false
        repository.confirmFacebookEmail("ana@mail.com", "f1").blockingFirst()
        assertSent("POST /facebook/login", """{"access_token":"f1"}""")
        assertSent("POST /facebook/email-confirmation", """{"access_token":"f1","email":"ana@mail.com"}""")
        assertEquals(listOf("a2", LoginType.FACEBOOK, true), listOf(local.accessToken, local.loginType, local.facebookLogin))
    }

    @Test
    fun `change facebook email stores nothing`() {
        answerSession()
        // The first two arguments are the email and its repeat. The session in the answer is not
        // stored, unlike after confirmFacebookEmail.
        get<ChangeFacebookEmailInteractor>().execute("ana@mail.com", "ana@mail.com", "f1").blockingFirst()
        assertSent("POST /facebook/email-confirmation", """{"access_token":"f1","email":"ana@mail.com"}""")
        assertNull(local.accessToken)
        assertEquals(LoginType.NONE, local.loginType)
    }

    @Test
    fun `load profile caches the loaded user`() {
        // A stored token is required, since LoadProfileInteractor fails without one. With nothing
        // cached, execute() still goes to the network.
        repository.saveAccessToken("t")
        answer(body = userJson)
        val user = get<LoadProfileInteractor>().execute().blockingFirst()
        assertEquals("Bearer t", assertSent("GET /accounts/me", "").getHeader("Authorization"))
        assertEquals(UserResponse("Ana", "ana@mail.com", null), user)
        assertEquals(user, local.user)
    }

    @Test
    fun `update profile replaces the cached user`() {
        // No token is saved here, so the request goes out without Authorization; the response
        // replaces local.user.
        answer(body = userJson)
        repository.updateProfile(UserUpdateProfileRequest("Ana")).blockingFirst()
        assertSent("PUT /accounts/me", """{"name":"Ana"}""")
        assertEquals("Ana", local.user?.name)
    }

    @Test
    fun `privacy consent updates the cached opt-in`() {
        // The cached opt-in starts false, and a successful consent call flips it in the cache.
        local.user = UserResponse("Ana", "ana@mail.com", PrivacyTermsOptIns(false))
        answer()
        repository.sendLGPDConsent(PrivacyTermsOptIn(true)).blockingFirst()
        assertSent("POST /accounts/me/privacy-terms", """{"accepted":true}""")
        assertEquals(PrivacyTermsOptIns(true), local.user?.privacyTermsOptIns)
    }

    @Test
    fun `reset password asks for a mail`() {
        answer()
        get<ResetPasswordInteractor>().execute("ana@mail.com").blockingFirst()
        assertSent("POST /accounts/password/reset", """{"email":"ana@mail.com"}""")
    }

    @Test
    fun `confirm new password sends it with the token`() {
        answer()
        // Arguments are the new password, its repeat and the mail token. Both copies must match
        // and meet the default minimum.
        get<ConfirmPasswordInteractor>().execute("newpass12", "newpass12", "tok").blockingFirst()
        assertSent("POST /accounts/password/confirmation", """{"password":"newpass12","token":"tok"}""")
    }

    @Test
    fun `change password sends both passwords`() {
        answer()
        // Arguments are current, new and repeat; the body sends only new and current.
        get<ChangePasswordInteractor>().execute("oldpass12", "newpass12", "newpass12").blockingFirst()
        assertSent("PUT /accounts/me/password", """{"newPassword":"newpass12","oldPassword":"oldpass12"}""")
    }

    @Test
    fun `refresh stores the new tokens`() {
        local.refreshToken = "r0"
        answerSession("a2", "r2")
        // RefreshTokenInteractor is built directly, not through Koin. It sends the stored refresh
        // token r0 and replaces both stored tokens.
        assertEquals("a2", RefreshTokenInteractor().execute()?.accessToken)
        assertSent("POST /oauth/refresh", "refresh_token=r0")
        assertEquals(listOf("a2", "r2"), listOf(local.accessToken, local.refreshToken))
    }

    @Test
    fun `logout deletes the local account but not the installation id`() {
        // Reading the installation id first makes sure it exists in the node before logout clears
        // the account keys.
        val cuid = get<GetCUIDInteractor>().execute()
        repository.saveAccessToken("t")
        local.loginType = LoginType.EMAIL
        answer()
        repository.logout().blockingFirst()
        // Logout sends no body. Success clears the token and resets the login type to NONE.
        assertSent("POST /accounts/logout", "")
        assertFalse(repository.isLogged())
        assertEquals(LoginType.NONE, local.loginType)
        assertEquals(cuid, get<GetCUIDInteractor>().execute())
    }

    @Test
    fun `access token is kept across restarts`() {
        assertFalse(repository.isLogged())
        assertEquals("t", repository.saveAccessToken("t"))
        // Stopping Koin and starting again builds new objects, so the token can only come back
        // from the preferences node.
        stopKoin()
        start()
        assertTrue(repository.isLogged())
        assertEquals("t", get<GetAccessTokenInteractor>().execute())
    }

    @Test
    fun `every request carries the client and device headers`() {
        repository.saveAccessToken("t")
        answer(body = userJson)
        repository.loadProfile(true).blockingFirst()
        val sent = assertSent("GET /accounts/me", "")
        val cuid = get<GetCUIDInteractor>().execute()
        // Client id and secret travel as query parameters, checked here on a GET.
        assertEquals("app-id", sent.requestUrl!!.queryParameter("client_id"))
        assertEquals("app-secret", sent.requestUrl!!.queryParameter("client_secret"))
        // The installation id is sent as both device id and tracking id. Content-Type is set even
        // though a GET has no body.
        assertEquals(
            listOf("app-id", cuid, cuid, "application/json", "Bearer t"),
            listOf("X-Account-Client-Id", "X-DeviceId", "X-TrackingId", "Content-Type", "Authorization").map(sent::getHeader)
        )
        // The User-Agent begins with alias/source from the portal, followed by platform details.
        assertTrue(sent.getHeader("User-Agent")!!.startsWith("app/jvm ("))
    }
}
