/*
 * Stand-in for the REST account service and the Google and Facebook sign-in behind it: a small
 * working replacement, not the real service. It is a Dispatcher for OkHttp's MockWebServer over
 * accounts kept in memory, answering the paths of the library's cloud repositories. A provider
 * token stands for the provider's user, and mail goes to an outbox instead of being sent.
 * Compiled with the tests, not into the library.
 */
package stubs

import com.google.gson.Gson
import java.net.URLDecoder
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers each recorded request from shared in-memory maps under one lock. The body is read as
 * JSON when it starts with a brace and as form fields otherwise. A first path segment of google or
 * facebook goes to provider, and other requests are matched on method and path. Sign-up,
 * confirmation and password reset need no session. Unmatched routes reach signedIn only when the
 * Authorization header carries the bearer form of a live access token. A new account can log in
 * with its password only after the token mailed to the outbox is posted back to the confirmation
 * path. A refresh replaces the old session with a new one.
 */
class AccountServiceStub(private val clientId: String, private val clientSecret: String) : Dispatcher() {
    class Account(val email: String, var password: String, var name: String, var verified: Boolean) {
        var accepted: Boolean? = null
    }

    class Mail(val to: String, val token: String)

    private class Session(val account: Account) {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
    }

    /** The mail the service sent: confirmation and reset tokens. */
    val outbox = mutableListOf<Mail>()

    private val gson = Gson()
    private val accounts = mutableMapOf<String, Account>()
    private val confirmations = mutableMapOf<String, Account>()
    private val resets = mutableMapOf<String, Account>()
    private val sessions = mutableListOf<Session>()
    private val links = mapOf("google" to mutableMapOf<String, Account>(), "facebook" to mutableMapOf())

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val text = request.body.readUtf8()
        val params: Map<String, Any?> =
            if (text.startsWith("{")) gson.fromJson<Map<String, Any?>>(text, Map::class.java)
            else text.split('&').associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=')) }
        fun arg(name: String) = params[name]?.toString() ?: ""
        val clientKnown = url.queryParameter("client_id") == clientId &&
            url.queryParameter("client_secret") == clientSecret
        val session = sessions.find { "Bearer ${it.access}" == request.getHeader("Authorization") }
        val segments = url.pathSegments
        links[segments[0]]?.let { return provider(segments[0], it, segments.getOrNull(1), arg("access_token"), arg("email")) }
        val route = "${request.method} ${url.encodedPath}"
        return when (route) {
            "POST /oauth/token" -> {
                val account = accounts[arg("username")]
                when {
                    !clientKnown -> answer(401, "description" to "Unknown client")
                    arg("grant_type") != "password" -> answer(400, "description" to "Unsupported grant type")
                    account != null && resets[arg("password")] == account ->
                        answer(401, "description" to "temporary-password-matches")
                    account == null || account.password != arg("password") ->
                        answer(400, "description" to "Bad credentials")
                    !account.verified -> answer(401, "description" to "Email not verified")
                    else -> open(account)
                }
            }
            "POST /oauth/refresh" -> {
                val old = sessions.find { it.refresh == arg("refresh_token") }
                if (!clientKnown || old == null) answer(401, "description" to "Bad refresh token")
                else open(old.account).also { sessions.remove(old) }
            }
            "POST /accounts" -> if (arg("email") in accounts) answer(400, "error" to "Email already exists") else {
                val account = Account(arg("email"), arg("password"), arg("name"), false)
                accounts[account.email] = account
                mail(confirmations, account)
                answer(200)
            }
            "POST /accounts/confirmation" -> confirmations.remove(arg("token"))?.let { it.verified = true; answer(200) }
                ?: answer(403, "error" to "Unknown token")
            "POST /accounts/password/reset" -> {
                accounts[arg("email")]?.let { mail(resets, it) }
                answer(200)
            }
            "POST /accounts/password/confirmation" -> resets.remove(arg("token"))
                ?.let { it.password = arg("password"); answer(200) }
                ?: answer(403, "error" to "Unknown token")
            else -> if (session == null) answer(401, "error" to "Not logged in") else signedIn(route, session, ::arg)
        }
    }

    private fun signedIn(route: String, session: Session, arg: (String) -> String): MockResponse {
        val account = session.account
        when (route) {
            "GET /accounts/me" -> {}
            "PUT /accounts/me" -> account.name = arg("name")
            "PUT /accounts/me/password" ->
                if (account.password != arg("oldPassword")) return answer(403, "error" to "Current password is invalid")
                else account.password = arg("newPassword")
            "POST /accounts/me/privacy-terms" -> account.accepted = arg("accepted").toBoolean()
            "POST /accounts/logout" -> sessions.remove(session)
            else -> return answer(404)
        }
        return answer(
            200, "name" to account.name, "email" to account.email,
            "privacyTermsOptIns" to account.accepted?.let { mapOf("accepted" to it) }
        )
    }

    private fun provider(name: String, linked: MutableMap<String, Account>, action: String?, token: String, email: String): MockResponse {
        val account = linked[token]
        return when (action) {
            "check" -> if (account == null) answer(404) else if (!account.verified) answer(422) else answer(200)
            "login" -> if (account == null) answer(404) else open(account)
            "email-confirmation" ->
                if (name == "facebook" && linked.any { it.key != token && it.value.email == email }) {
                    answer(400, "error" to "Email already linked to another Facebook account")
                } else {
                    val target = accounts.getOrPut(email) {
                        Account(email, UUID.randomUUID().toString(), email, name == "google")
                            .also { if (!it.verified) mail(confirmations, it) }
                    }
                    linked[token] = target
                    open(target)
                }
            else -> answer(404)
        }
    }

    private fun open(account: Account) =
        Session(account).also { sessions += it }.let { answer(200, "accessToken" to it.access, "refreshToken" to it.refresh) }

    private fun mail(tokens: MutableMap<String, Account>, account: Account) {
        val token = UUID.randomUUID().toString()
        tokens[token] = account
        outbox += Mail(account.email, token)
    }

    private fun answer(code: Int, vararg fields: Pair<String, Any?>) =
        MockResponse().setResponseCode(code).setBody(gson.toJson(mapOf(*fields)))

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
}
