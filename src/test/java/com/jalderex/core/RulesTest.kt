/*
 * Pins down the order of each interactor's local checks and which service failures become
 * AccountException subtypes. Local checks run before any request, as server.requestCount confirms.
 * Any status or body outside the mapped cases reaches the caller as Retrofit's HttpException,
 * including empty and non-JSON bodies.
 */
package com.jalderex.core

import com.jalderex.core.data.datasource.cloud.interceptor.DefaultInterceptor
import com.jalderex.core.domain.entity.account.LoginType
import com.jalderex.core.domain.entity.account.response.UserResponse
import com.jalderex.core.domain.exception.AccountException.*
import com.jalderex.core.domain.interactor.account.ChangeFacebookEmailInteractor
import com.jalderex.core.domain.interactor.account.ChangePasswordInteractor
import com.jalderex.core.domain.interactor.account.CheckFacebookInteractor
import com.jalderex.core.domain.interactor.account.ConfirmEmailInteractor
import com.jalderex.core.domain.interactor.account.ConfirmPasswordInteractor
import com.jalderex.core.domain.interactor.account.LoadProfileInteractor
import com.jalderex.core.domain.interactor.account.LoginGoogleInteractor
import com.jalderex.core.domain.interactor.account.LoginInteractor
import com.jalderex.core.domain.interactor.account.RefreshTokenInteractor
import com.jalderex.core.domain.interactor.account.ResetPasswordInteractor
import io.reactivex.exceptions.CompositeException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import retrofit2.HttpException

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest : ServiceTest() {
    @Test
    fun `login checks email then password and remaps only the documented errors`() {
        val login = get<LoginInteractor>()
        // A string with no @ fails the email check before the password is looked at. Five
        // characters then fail the login minimum, which six characters pass.
        login.execute("ana", "1").test().assertError(EmailInvalidException::class.java)
        login.execute("ana@mail.com", "12345").test().assertError(PasswordInvalidException::class.java)
        fun fails(code: Int, description: String) =
            answer(code, """{"description":"$description"}""").let { login.execute("ana@mail.com", "123456").test() }
        // Only this description turns a 400 into CredentialsExceptions, keeping the text as
        // message; any other 400 stays an HttpException.
        fails(400, "Bad credentials").assertError { it is CredentialsExceptions && it.message == "Bad credentials" }
        fails(400, "Other").assertError(HttpException::class.java)
        // On a 401, two descriptions are remapped, each to its own type, and other texts pass
        // through.
        fails(401, "temporary-password-matches, not verified")
            .assertError(TemporaryPasswordMatchesException::class.java)
        fails(401, "Email not verified").assertError(EmailNotVerifiedException::class.java)
        fails(401, "Other").assertError(HttpException::class.java)
        // A 400 with an empty body and a 502 with HTML both surface as HttpException.
        answer(400, "")
        login.execute("ana@mail.com", "123456").test().assertError(HttpException::class.java)
        answer(502, "<html>Bad gateway</html>")
        login.execute("ana@mail.com", "123456").test().assertError(HttpException::class.java)
        // Seven requests, one per answered login: the two validation failures sent nothing, and no
        // failure stored a token.
        assertEquals(7, server.requestCount)
        assertNull(local.accessToken)
    }

    @Test
    fun `change password checks validity, match, difference, then remaps 403`() {
        val change = get<ChangePasswordInteractor>()
        // Arguments are current, new and repeat. A too-short new password fails first even though
        // the repeat differs too.
        change.execute("old12345", "123456", "other").test().assertError(PasswordInvalidException::class.java)
        // A valid new password that differs from its repeat gives NewPasswordMatchesException.
        change.execute("old12345", "new12345", "other").test().assertError(NewPasswordMatchesException::class.java)
        // Reusing the current password is checked last.
        change.execute("new12345", "new12345", "new12345").test().assertError(SamePasswordException::class.java)
        // A 403 becomes CurrentPasswordInvalidException with the body's error field as message,
        // and it still does when the body is empty.
        answer(403, """{"error":"Wrong password"}""")
        change.execute("old12345", "new12345", "new12345").test()
            .assertError { it is CurrentPasswordInvalidException && it.message == "Wrong password" }
        answer(403, "")
        change.execute("old12345", "new12345", "new12345").test()
            .assertError { it is CurrentPasswordInvalidException && it.message == "" }
        answer(502, "<html>Bad gateway</html>")
        change.execute("old12345", "new12345", "new12345").test().assertError(HttpException::class.java)
    }

    @Test
    fun `confirm password checks match before validity and hands on service errors`() {
        val confirm = get<ConfirmPasswordInteractor>()
        // Here the match check comes first: two short, different passwords fail on mismatch, not
        // on length.
        confirm.execute("a", "b", "tok").test().assertError(NewPasswordMatchesException::class.java)
        // Six matching characters are still below the minimum for new passwords.
        confirm.execute("123456", "123456", "tok").test().assertError(PasswordInvalidException::class.java)
        get<ResetPasswordInteractor>().execute("ana").test().assertError(EmailInvalidException::class.java)
        answer(403)
        // This interactor does not remap 403, and this is the only call of the test that reached
        // the server.
        confirm.execute("new12345", "new12345", "tok").test().assertError(HttpException::class.java)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun `confirm email and facebook check remap their statuses only`() {
        // Four answers for four calls, used in order: 403 and 500 for confirm email, then 422 and
        // 500 for the Facebook check.
        answer(403)
        answer(500)
        answer(422)
        answer(500)
        val confirm = get<ConfirmEmailInteractor>()
        confirm.execute("tok").test().assertError(ExpiredTokenExceptions::class.java)
        confirm.execute("tok").test().assertError(HttpException::class.java)
        val check = get<CheckFacebookInteractor>()
        // A 422 on the Facebook check means EmailNotVerifiedException, and a 500 passes through.
        check.execute("f1").test().assertError(EmailNotVerifiedException::class.java)
        check.execute("f1").test().assertError(HttpException::class.java)
    }

    @Test
    fun `change facebook email checks match, then format, then remaps 400 and 422`() {
        val change = get<ChangeFacebookEmailInteractor>()
        // Arguments are email, repeat and token. A mismatch is reported before the malformed
        // format, and equal malformed emails fail the format check next.
        change.execute("bad", "other", "f1").test().assertError(SameEmailException::class.java)
        change.execute("bad", "bad", "f1").test().assertError(EmailInvalidException::class.java)
        fun fails(code: Int, body: String) = answer(code, body).let { change.execute("ana@mail.com", "ana@mail.com", "f1").test() }
        // A 400 becomes EmailAlreadyExistsException carrying the error field, and it still does
        // when the field is absent.
        fails(400, """{"error":"Email taken"}""").assertError { it is EmailAlreadyExistsException && it.message == "Email taken" }
        fails(400, "{}").assertError { it is EmailAlreadyExistsException && it.message == "" }
        // A 422 becomes EmailNotVerifiedException and a 500 stays HttpException. No failure stores
        // a token.
        fails(422, "{}").assertError(EmailNotVerifiedException::class.java)
        fails(500, "{}").assertError(HttpException::class.java)
        assertNull(local.accessToken)
    }

    @Test
    fun `profile comes from the cache unless it is missing or forced`() {
        val load = get<LoadProfileInteractor>()
        // With no stored token, the interactor fails before any request.
        load.execute().test().assertError(UserNotLoggedException::class.java)
        repository.saveAccessToken("t")
        val cached = UserResponse("Cached", "ana@mail.com", null)
        local.user = cached
        // With a token and a cached user, execute() returns the cache and sends nothing.
        load.execute().test().assertValue(cached)
        assertEquals(0, server.requestCount)
        answer(body = userJson)
        load.execute(true).test().assertValue { it.name == "Ana" }
        assertEquals("Ana", local.user?.name)
    }

    @Test
    fun `google 404 confirms the email and other codes reach the caller`() {
        // A 404 on the Google check routes to email confirmation, which sends the email with the
        // token. The session is stored as GOOGLE.
        answer(404)
        answerSession()
        val google = get<LoginGoogleInteractor>()
        google.execute("g1", "ana@mail.com").test().assertComplete()
        assertSent("POST /google/check", """{"access_token":"g1"}""")
        assertSent("POST /google/email-confirmation", """{"access_token":"g1","email":"ana@mail.com"}""")
        assertEquals(listOf("a1", LoginType.GOOGLE, false), listOf(local.accessToken, local.loginType, local.facebookLogin))
        // A 500 on the check arrives wrapped in RxJava's CompositeException, with the
        // HttpException first.
        answer(500)
        google.execute("g1", "ana@mail.com").test()
            .assertError { it is CompositeException && (it.exceptions[0] as HttpException).code() == 500 }
        // Three requests: check and confirmation, then only the failed check, so no login followed
        // the 500.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun `refresh without a stored token throws and a failed logout keeps the session`() {
        // The refresh attempt throws before sending anything, so the one request counted below is
        // the logout.
        assertThrows<NullPointerException> { RefreshTokenInteractor().execute() }
        repository.saveAccessToken("t")
        answer(500)
        repository.logout().test().assertError(HttpException::class.java)
        assertEquals(1, server.requestCount)
        assertTrue(repository.isLogged())
    }

    @Test
    fun `authorization is left out with no token and bare without bearer`() {
        answer(body = userJson)
        repository.loadProfile(true).blockingFirst()
        // With no token stored, the Authorization header is left out entirely.
        assertNull(assertSent("GET /accounts/me", "").getHeader("Authorization"))
        repository.saveAccessToken("t")
        answer()
        // DefaultInterceptor, built by hand with hasBearer false on a bare OkHttp client outside
        // Retrofit, sends the token with no Bearer prefix.
        OkHttpClient.Builder().addInterceptor(DefaultInterceptor(get(), get(), get(), hasBearer = false)).build()
            .newCall(Request.Builder().url(server.url("/")).build()).execute().close()
        assertEquals("t", assertSent("GET /", "").getHeader("Authorization"))
    }
}
