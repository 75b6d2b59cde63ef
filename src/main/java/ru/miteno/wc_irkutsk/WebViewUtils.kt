/*
 * Sets up a WebView, builds its navigation client and reads page colors back from the DOM. The
 * settings extension enables cookies, JavaScript and DOM storage, fixes the viewport and user
 * agent, and hides zoom controls and scrollbars. The client keeps every followed link inside the
 * same view and reports progress through one callback taking (isLoading, hasError, message). Color
 * detection runs the WebScripts color script, parses the JSON it returns into two color ints, and
 * falls back to fixed defaults on any failure.
 */
package ru.miteno.wc_irkutsk

import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.util.JsonReader
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.StringReader

/**
 * Утилиты для работы с WebView
 */
object WebViewUtils {
    private const val TAG = "WebViewUtils"
    
    /**
     * Функция для настройки WebView
     */
    fun WebView.setupSettings() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Inside apply, this is the CookieManager, so the labelled this@setupSettings passes
            // the WebView receiver whose third-party cookies are accepted.
            setAcceptThirdPartyCookies(this@setupSettings, true)
            flush()
        }
        
        settings.apply {
            // Основные настройки
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            
            // Настройки безопасности
            allowContentAccess = true
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // An HTTPS page will not load any HTTP subresource.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            
            // Together with loadWithOverviewMode, the page's viewport meta tag is honoured and the
            // page is zoomed out to fit the screen width.
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            
            // Replaces the WebView's default user agent, so servers see this fixed string.
            userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.144 Mobile Safari/537.36"
        }

        scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
    }

    /**
     * Функция для создания и настройки WebViewClient
     */
    fun createWebViewClient(
        onLoadingStateChanged: (Boolean, Boolean, String) -> Unit
    ): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // With no view, true marks the request as handled, so nothing is loaded.
                if (view == null) return true
                // A request without a URL returns false, letting the WebView handle it itself.
                val url = request?.url?.toString() ?: return false
                view.loadUrl(url)
                return true
            }
            
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Callback order is (isLoading, hasError, message): start gives (true, false, "")
                // and finish gives (false, false, "").
                onLoadingStateChanged(true, false, "")
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Forces a redraw and re-measure after the page finishes, before reporting that
                // loading has stopped.
                view?.invalidate()
                view?.requestLayout()
                onLoadingStateChanged(false, false, "")
            }
            
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                val errorMessage = error?.description?.toString() ?: "Неизвестная ошибка"
                Log.e(TAG, "Error loading url: ${request?.url}, error: $errorMessage")
                // The != false test treats a null request as main-frame, so it still reports
                // (false, true, message); subresource errors are only logged.
                if (request?.isForMainFrame != false) onLoadingStateChanged(false, true, errorMessage)
            }

            /**
             * HTTP error statuses are only logged and do not change the reported loading state.
             */
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                val statusCode = errorResponse?.statusCode
                val url = request?.url
                Log.e(TAG, "HTTP Error: $statusCode, url: $url")
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Страницы с недействительным сертификатом не загружаются
                handler?.cancel()
            }
        }
    }

    /**
     * Функция для определения цветов из страницы
     */
    fun WebView.detectPageColors(onColorsDetected: (Int, Int) -> Unit) {
        evaluateJavascript(WebScripts.getColorDetectionScript()) { result ->
            try {
                // evaluateJavascript delivers the script's string as a JSON literal, e.g.
                // "{\"headerColor\":\"#D42427\"}"; trimming the outer quotes and removing
                // backslashes gives {"headerColor":"#D42427"}.
                val jsonString = result.trim('"').replace("\\", "")
                val (headerColorStr, finalBottomColor) = JsonReader(StringReader(jsonString)).use { reader ->
                    var headerColorStr = "#D42427"
                    var bottomColorStr = "#F5F5F5"
                    var hasBottomNav = false
                    var isProfileVisible = false
                    
                    reader.beginObject()
                    while (reader.hasNext()) {
                        // Unknown keys are skipped; when a flag is not a boolean, nextBoolean
                        // throws, and the catch skips that value and uses false.
                        when (reader.nextName()) {
                            "headerColor" -> headerColorStr = reader.nextString() ?: "#D42427"
                            "bottomNavColor" -> bottomColorStr = reader.nextString() ?: "#F5F5F5"
                            "hasBottomNav" -> hasBottomNav = try { reader.nextBoolean() } catch (e: Exception) { 
                                reader.skipValue()
                                false 
                            }
                            "isProfileVisible" -> isProfileVisible = try { reader.nextBoolean() } catch (e: Exception) { 
                                reader.skipValue()
                                false 
                            }
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()
                    
                    // The detected bottom color is used only when both flags are true; for
                    // hasBottomNav=true and isProfileVisible=false the result is "#F5F5F5".
                    headerColorStr to (if (hasBottomNav && isProfileVisible) bottomColorStr else "#F5F5F5")
                }
                
                onColorsDetected(
                    Color.parseColor(headerColorStr),
                    Color.parseColor(finalBottomColor)
                )
            } catch (e: Exception) {
                // Any parse error, including a color string Color.parseColor cannot read, still
                // reports the default header and bottom colors.
                Log.e(TAG, "Error parsing colors", e)
                onColorsDetected(
                    Color.parseColor("#D42427"),
                    Color.parseColor("#F5F5F5")
                )
            }
        }
    }
}
