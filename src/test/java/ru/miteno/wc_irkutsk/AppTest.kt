/*
 * Base class for the Robolectric tests. A test can start a local HTTP server that answers
 * /branches.json on the port of firebase_database_url, launch MainActivity one or more times, and
 * poll the main looper and Compose until a condition holds. Helpers find the first WebView in the
 * activity's view tree and return either its Robolectric shadow or its AndroidBridge object. After
 * each test, every launched scenario is closed, the server is stopped and the Firebase instances
 * are cleared, so no state carries into the next test.
 */
package ru.miteno.wc_irkutsk

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/**
 * Общая часть тестов: база клубов на этом компьютере (адрес из firebase_database_url) и запуск MainActivity
 */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private var server: HttpServer? = null
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Устройство запускает провайдеры из манифеста при старте, Robolectric — нет */
    @Before
    fun startProviders() {
        // Registering FirebaseInitProvider creates the default FirebaseApp, which the database
        // client reads its URL from at startup.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${BuildConfig.APPLICATION_ID}.firebaseinitprovider")
    }

    /** Запускает базу, отвечающую на GET /branches.json */
    fun serveBranches(code: Int, body: String) {
        // Only the port of the configured database URL is used; the server itself listens on
        // localhost.
        val port = URI(ApplicationProvider.getApplicationContext<android.app.Application>()
            .getString(R.string.firebase_database_url)).port
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/branches.json") { exchange ->
                val bytes = body.toByteArray()
                // The content length is the byte count of the encoded body, not the string length,
                // so Cyrillic text is sent whole.
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /** Запускает MainActivity, как лаунчер устройства, и ждёт первого кадра */
    fun start(): MainActivity {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scenarios += scenario
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // The first frame counts as done once Compose reports a root semantics node.
        waitFor { compose.onAllNodes(isRoot()).fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    fun waitFor(condition: () -> Boolean) {
        // Up to 100 rounds with 50 ms sleeps, a bit over five seconds, before the test fails; the
        // sleep gives work on other threads, such as the HTTP read, real time to finish.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("не дождались")
    }

    fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Returns the same object the page calls as AndroidBridge, so tests can send doNative messages
     * directly.
     */
    fun MainActivity.bridge() = webView().getJavascriptInterface("AndroidBridge") as WebViewBridge

    fun MainActivity.webView(): ShadowWebView = shadowOf(findWebView()!!)

    fun MainActivity.findWebView() = findWebView(window.decorView)

    /**
     * Depth-first search that returns the first WebView found; callers that use !! throw if no
     * WebView is shown.
     */
    private fun findWebView(view: View): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { findWebView(it) }

    @After
    fun stop() {
        scenarios.forEach { it.close() }
        server?.stop(0)
        // Clears the FirebaseApp that startProviders created, so the next test's provider setup
        // builds a fresh one.
        FirebaseApp.clearInstancesForTest()
    }
}
