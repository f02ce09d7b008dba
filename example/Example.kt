/*
 * Drives sign-up, email confirmation, login and a profile load through the Koin graph from
 * coreModule, with AccountServiceStub answering on a local MockWebServer. The confirmation token
 * comes from the stub's outbox, not from any response. The finally block stops Koin, shuts the
 * server and removes the preferences node even when a step throws.
 */
package example

import com.jalderex.core.Client
import com.jalderex.core.coreModule
import com.jalderex.core.domain.entity.account.request.UserRequest
import com.jalderex.core.domain.interactor.account.ConfirmEmailInteractor
import com.jalderex.core.domain.interactor.account.LoadProfileInteractor
import com.jalderex.core.domain.interactor.account.LoginInteractor
import com.jalderex.core.domain.repository.AccountRepository
import java.net.InetAddress
import java.util.prefs.Preferences
import okhttp3.mockwebserver.MockWebServer
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.AccountServiceStub

/**
 * Runs the library as a caller would, against the stand-in account service from stubs/.
 */
fun main() {
    val client = Client(Client.Portal("example-app", "example", "jvm"), "example-secret")
    val service = AccountServiceStub(client.portal.value, client.clientSecret)
    val server = MockWebServer().apply { dispatcher = service }
    // Port 0 lets the system pick a free port, so server.url is read only after start.
    server.start(InetAddress.getByName("127.0.0.1"), 0)
    val preferences = Preferences.userRoot().node("jalderex-example")
    val koin = startKoin { modules(coreModule(client, server.url("/").toString(), preferences)) }.koin
    try {
        val email = "ana@example.com"
        println("sign up: " + koin.get<AccountRepository>().signUp(UserRequest("Ana", email, "secret12")).blockingFirst())
        // last throws NoSuchElementException if no mail went to this address.
        val token = service.outbox.last { it.to == email }.token
        println("confirm email: " + koin.get<ConfirmEmailInteractor>().execute(token).blockingFirst())
        println("login: " + koin.get<LoginInteractor>().execute(email, "secret12").blockingFirst())
        println("profile: " + koin.get<LoadProfileInteractor>().execute().blockingFirst())
    } finally {
        stopKoin()
        server.shutdown()
        // Removing the node also drops the installation id that GetCUIDInteractor keeps there.
        preferences.removeNode()
    }
}
