/*
 * Checks MainActivity end to end under Robolectric with a local branch server. The tests cover the
 * first start with no saved club, hiding inactive branches, logging a failed read, opening and
 * remembering a chosen club, reopening the dialog from the page, and what a finished page does
 * with scripts, bar colors and errors.
 */
package ru.miteno.wc_irkutsk

import android.graphics.Color
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {
    /**
     * The second entry has STATUS 0 and must not be listed; the other two have STATUS 1.
     */
    private val branches = """[
        {"ID": 1, "NAME": "WC Сибирь", "ADDRESS": "ул. Ленина, 1", "STATUS": 1, "URL": "https://sib.example/"},
        {"ID": 2, "NAME": "WC Закрыт", "ADDRESS": "ул. Карла Маркса, 2", "STATUS": 0, "URL": "https://old.example/"},
        {"ID": 3, "NAME": "WC Ангара", "ADDRESS": "ул. Байкальская, 3", "STATUS": 1, "URL": "https://ang.example/"}]"""

    @Test
    fun startShowsDefaultSiteAndClubDialog() {
        // No server runs in this test, yet the default site loads and the dialog still shows.
        val activity = start()
        assertEquals("https://mobile.example/?", activity.webView().lastLoadedUrl)
        compose.onNodeWithText("Выберите клуб").assertExists()
    }

    @Test
    fun dialogListsOnlyActiveClubs() {
        serveBranches(200, branches)
        start()
        waitFor { has("WC Сибирь") }
        compose.onNodeWithText("ул. Байкальская, 3").assertExists()
        compose.onAllNodesWithText("WC Закрыт").assertCountEquals(0)
    }

    @Test
    fun failedReadIsLoggedAndAppGoesOn() {
        // A 500 with an empty body must produce exactly this log message and leave the dialog on
        // screen.
        serveBranches(500, "")
        start()
        waitFor { ShadowLog.getLogsForTag("BranchViewModel").any { it.msg == "Failed to read branches" } }
        compose.onNodeWithText("Выберите клуб").assertExists()
    }

    @Test
    fun chosenClubOpensAndIsRemembered() {
        serveBranches(200, branches)
        val activity = start()
        waitFor { has("WC Ангара") }
        compose.onNodeWithText("WC Ангара").performClick()
        waitFor { activity.webView().lastLoadedUrl == "https://ang.example/" }
        compose.onAllNodesWithText("Выберите клуб").assertCountEquals(0)

        // A second start reads the saved URL, so the new activity opens the chosen site directly
        // with no dialog.
        assertEquals("https://ang.example/", start().webView().lastLoadedUrl)
        compose.onAllNodesWithText("Выберите клуб").assertCountEquals(0)
    }

    @Test
    fun pageReopensClubDialog() {
        // With a URL saved beforehand the dialog is skipped at start, so its later appearance can
        // only come from the branchSelect message.
        PreferencesManager(ApplicationProvider.getApplicationContext()).saveSelectedBranch("https://sib.example/")
        val activity = start()
        compose.onAllNodesWithText("Выберите клуб").assertCountEquals(0)
        activity.bridge().doNative("""{"action": "branchSelect"}""")
        waitFor { has("Выберите клуб") }
    }

    @Test
    fun finishedPageRunsScriptsAndSetsBarColors() {
        val activity = start()
        val webView = activity.webView()
        // Calling onPageFinished by hand runs the client's callback; the last script evaluated
        // must be the color-detection one.
        webView.webViewClient.onPageFinished(null, "https://mobile.example/?")
        assertEquals(WebScripts.getColorDetectionScript(), webView.lastEvaluatedJavascript)

        // evaluateJavascript returns its result JSON-encoded, so the object arrives as a quoted
        // string that must be unquoted before parsing.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue(
            "\"{\\\"headerColor\\\":\\\"#112233\\\",\\\"bottomNavColor\\\":\\\"#445566\\\",\\\"hasBottomNav\\\":true,\\\"isProfileVisible\\\":true}\""
        )
        waitFor { activity.window.statusBarColor == Color.parseColor("#112233") }
        assertEquals(Color.parseColor("#445566"), activity.window.navigationBarColor)

        // A value that does not parse must reset both bars to the colors asserted next.
        webView.lastEvaluatedJavascriptCallback.onReceiveValue("\"not json\"")
        waitFor { activity.window.statusBarColor == Color.parseColor("#D42427") }
        assertEquals(Color.parseColor("#F5F5F5"), activity.window.navigationBarColor)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.findWebView()!!.settings.mixedContentMode)

        // Ошибка картинки на загруженной странице — не ошибка страницы
        webView.webViewClient.onReceivedError(null, object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://mobile.example/logo.png")
            // isForMainFrame returning false is what marks this as a subresource error that must
            // leave the page as it is.
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_FAILED"
        })
        // An always-true condition just idles the looper and Compose once, so any state change
        // would be on screen before the check.
        waitFor { true }
        assertEquals(false, has("net::ERR_FAILED"))

        // With a null request the error counts as a page error, so its description must appear as
        // the on-screen text.
        webView.webViewClient.onReceivedError(null, null, object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        waitFor { has("net::ERR_NAME_NOT_RESOLVED") }
    }
}
