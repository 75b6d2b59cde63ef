/*
 * Hosts the club site in a WebView and shows its load state in Compose. The factory builds the
 * WebView once: settings, a WebViewBridge registered as AndroidBridge for page scripts, and a
 * client whose callback drives isLoading and errorMessage. When a load finishes with no error
 * recorded, three page scripts are injected and the page colors are read back through
 * onColorsDetected. The update block reloads only when url differs from the one stored in the
 * view's tag, so recompositions with the same url leave the page alone.
 */
package ru.miteno.wc_irkutsk

import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import ru.miteno.wc_irkutsk.WebViewUtils.detectPageColors
import ru.miteno.wc_irkutsk.WebViewUtils.setupSettings

/**
 * WebView с сайтом клуба, мостом AndroidBridge и определением цветов страницы
 */
@Composable
fun CustomWebView(url: String, onColorsDetected: (Int, Int) -> Unit, onBranchSelect: () -> Unit) {
    var isLoading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    setupSettings()
                    val bridge = WebViewBridge(context, onBranchSelect)
                    bridge.setWebView(this)
                    addJavascriptInterface(bridge, "AndroidBridge")
                    webViewClient = WebViewUtils.createWebViewClient { loading, isError, message ->
                        isLoading = loading
                        // A new load clears the old error, so a page that failed before can load
                        // cleanly on retry.
                        if (loading) errorMessage = null
                        // An error message stays until the next load starts, and while it is set
                        // the branch below skips the scripts and color detection for that load.
                        if (isError) {
                            errorMessage = message
                        } else if (!loading && errorMessage == null) {
                            // Страница загрузилась без ошибок: скрипты и цвета панелей
                            evaluateJavascript(WebScripts.getInterfaceScript(), null)
                            evaluateJavascript(WebScripts.getSetHeightScript(), null)
                            evaluateJavascript(WebScripts.getBranchSelectScript(), null)
                            detectPageColors(onColorsDetected)
                        }
                    }
                }
            },
            // Новый адрес (выбран клуб) загружается заново
            update = { webView ->
                if (webView.tag != url) {
                    // The tag is the only record of the loaded url; it starts null, so the first
                    // update always loads.
                    webView.tag = url
                    webView.loadUrl(url)
                }
            }
        )

        // These are drawn after AndroidView, so they appear centered on top of the page.
        if (isLoading) CircularProgressIndicator()
        errorMessage?.let { Text(it) }
    }
}
