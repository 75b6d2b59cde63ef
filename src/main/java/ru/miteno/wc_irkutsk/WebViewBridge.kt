/*
 * Lets a page in a WebView call native Android features through one JavaScript entry point,
 * doNative. The page passes a JSON string with an "action" name and an optional "data" object, and
 * each action goes to its own handler. Handlers start system activities, write or clear cookies
 * and caches, or answer the page by filling a placeholder in a callback script and running it in
 * the WebView. setWebView must be called before any answer can reach the page. Steps posted
 * through runOnUiThread are skipped when the context is not an Activity. Failures are logged and
 * never reported back to the page.
 */
package ru.miteno.wc_irkutsk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.CalendarContract
import android.provider.Settings
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.net.toUri
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

/**
 * context is used to start activities, read package data and reach the UI thread when it is an
 * Activity. onBranchSelect runs on the UI thread for the "branchSelect" action.
 */
class WebViewBridge(private val context: Context, private val onBranchSelect: () -> Unit) {

    /**
     * Stays null until setWebView is called. While it is null, executeJavaScript and the WebView
     * part of cache clearing do nothing.
     */
    private var webView: WebView? = null

    fun setWebView(webView: WebView) {
        this.webView = webView
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the main thread, so
     * handlers that touch the UI hop through runOnUiThread. Example:
     * {"action":"toCall","data":{"phone":"+1 (555) 010-20"}} goes to handleCall, which dials
     * "155501020".
     */
    @JavascriptInterface
    fun doNative(data: String) {
        Log.d(TAG, "Получены данные из JavaScript: $data")

        try {
            // A JavaScript undefined argument arrives here as the literal string "undefined", so
            // it is dropped before JSON parsing would fail on it.
            if (data == "undefined") {
                Log.d(TAG, "Получено значение undefined из JavaScript")
                return
            }

            // Text that is not valid JSON throws JSONException, which the catch at the end only
            // logs.
            val jsonData = JSONObject(data)
            val action = jsonData.optString("action")

            if (action.isEmpty()) {
                Log.d(TAG, "Действие не указано, пропускаем")
                return
            }

            // optJSONObject gives null when "data" is missing or is not an object, so every
            // handler must accept null params.
            val params = jsonData.optJSONObject("data")

            when (action) {
                "addCalEvent" -> handleAddCalEvent(params)
                "toWrite" -> handleEmail(params)
                "branchSelect" -> handleBranchSelect()
                "getDirection" -> handleGetDirection(params)
                "toCall" -> handleCall(params)
                "isBranches" -> handleIsBranches()
                "clearCache" -> handleClearCache()
                "followTheLink" -> handleFollowLink(params)
                "shareSocial" -> handleShareSocial(params)
                "loadNotifySettings" -> handleLoadNotifySettings()
                "saveCookie" -> handleSaveCookie(params)
                "showOnTheMap" -> handleShowOnMap(params)
                "linkAccaunt" -> {
                    // A missing params object or "type" key becomes an empty string.
                    val type = params?.optString("type") ?: ""
                    handleLinkAccount(type)
                }
                "getVersion" -> handleGetVersion(params?.optString("callback"))
                "getDeviceToken" -> handleGetDeviceToken(params?.optString("callback"))

                else -> Log.d(TAG, "Неизвестное действие: $action")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при разборе JSON данных", e)
        }
    }

    private fun handleShareSocial(data: JSONObject?) {
        Log.d(TAG, "Sharing to social: $data")
        try {
            val appType = data?.optString("app_type")
            
            // "other" is the only app_type that shares anything. Any other value, including null
            // from missing data, is only logged.
            if (appType == "other") {
                handleOtherShare(data)
            } else {
                Log.e(TAG, "Unknown app_type for sharing")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing to social", e)
        }
    }
    
    private fun handleOtherShare(data: JSONObject?) {
        try {
            // getString throws when a key is missing, so all three keys are required once data is
            // non-null. Example: text "Hi", url "u", hash_tag "#x" builds "Hi\n\nu\n\n#x".
            val text = data?.getString("text") ?: ""
            val url = data?.getString("url") ?: ""
            val hashTag = data?.getString("hash_tag") ?: ""
            
            val shareText = "$text\n\n$url\n\n$hashTag"
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            
            // The chooser is a separate intent, so it needs its own NEW_TASK flag to start from a
            // non-Activity context.
            val chooser = Intent.createChooser(shareIntent, "Поделиться через")
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.e(TAG, "Error sharing content", e)
        }
    }

    private fun handleSaveCookie(data: JSONObject?) {
        Log.d(TAG, "Сохранение cookie: $data")
        try {
            // Извлекаем необходимые параметры для создания cookie
            val name = data?.getString("name")
            // getString throws for a missing name, value or domain, so the null check below only
            // catches a null data object.
            val value = data?.getString("value")
            val path = data?.optString("path", "/")  // По умолчанию путь будет "/"
            val domain = data?.getString("domain")
            // optInt returns -1 when "max-age" is absent, which leaves Max-Age off the cookie
            // string.
            val maxAge = data?.optInt("max-age", -1)  // По умолчанию время жизни cookie - -1

            if (name != null && value != null && domain != null) {
                val cookieManager = CookieManager.getInstance()

                // Создаем строку для установки cookie
                val cookieString = "$name=$value; Path=$path; Domain=$domain"

                // Example: name a, value b, domain x, max-age 3600 gives "a=b; Path=/; Domain=x;
                // Max-Age=3600". A max-age of -1 drops the Max-Age part.
                if (maxAge != null) {
                    if (maxAge >= 0) {
                        // Если max-age >= 0, добавляем его
                        cookieManager.setCookie(domain, "$cookieString; Max-Age=$maxAge")
                    } else {
                        // Если max-age отрицательный, cookie будет храниться до закрытия браузера
                        cookieManager.setCookie(domain, cookieString)
                    }
                }

                // The app restarts after every complete cookie save. This call runs on the bridge
                // thread, not the UI thread.
                resetApp()
                Log.d(TAG, "Cookie сохранена: $cookieString")
            } else {
                Log.e(TAG, "Неполные данные для сохранения cookie")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при сохранении cookie", e)
        }
    }

    private fun handleAddCalEvent(data: JSONObject?) {
        Log.d(TAG, "Добавление в календарь: $data")
        try {
            // All four keys are required because getString throws on a missing one. Times go
            // through parseDateTime, which falls back to the current time.
            val begin = data?.getString("begin")
            val end = data?.getString("end")
            val event = data?.getString("event")
            val location = data?.getString("location")

            val intent = Intent(Intent.ACTION_EDIT).apply {
                type = "vnd.android.cursor.item/event"
                putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, parseDateTime(begin))
                putExtra(CalendarContract.EXTRA_EVENT_END_TIME, parseDateTime(end))
                putExtra(CalendarContract.Events.TITLE, event)  // Заголовок события
                putExtra(CalendarContract.Events.EVENT_LOCATION, location)  // Место события
                putExtra(CalendarContract.Events.ALL_DAY, false)  // Событие не на весь день
            }

            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка добавления в календарь", e)
        }
    }

    private fun handleGetDirection(data: JSONObject?) {
        Log.d(TAG, "Построение маршрута: $data")
        try {
            val destination = data?.getString("destination")
            // The destination string becomes the query value of a Google Maps directions URL. A
            // missing key has already thrown above.
            val uri = "https://www.google.com/maps/dir/?api=1&destination=$destination".toUri()

            val intent = Intent(Intent.ACTION_VIEW, uri)

            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка построения маршрута", e)
        }
    }

    private fun handleShowOnMap(data: JSONObject?) {
        Log.d(TAG, "Показ на карте: $data")
        try {
            val location = data?.getString("location")
            // A geo URI at 0,0 with a q parameter asks the map app to search for the location
            // text.
            val uri = "geo:0,0?q=$location".toUri()

            val intent = Intent(Intent.ACTION_VIEW, uri)

            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка показа на карте", e)
        }
    }

    private fun handleCall(data: JSONObject?) {
        Log.d(TAG, "Звонок: $data")
        try {
            var phone = data?.getString("phone")
            // \D removes every non-digit, including a leading plus sign and any separators.
            phone = phone?.replace("\\D".toRegex(), "")
            val uri = "tel:$phone".toUri()

            val intent = Intent(Intent.ACTION_VIEW, uri)

            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка звонка", e)
        }
    }

    private fun handleEmail(data: JSONObject?) {
        Log.d(TAG, "Отправка email: $data")
        try {
            val email = data?.getString("email")
            // The address is passed as the "to" query parameter of a mailto URI with an empty
            // recipient part.
            val uri = "mailto:?to=$email".toUri()

            val intent = Intent(Intent.ACTION_VIEW, uri)

            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка отправки email", e)
        }
    }

    private fun handleFollowLink(data: JSONObject?) {
        Log.d(TAG, "Переход по ссылке: $data")
        try {
            val url = data?.getString("url")
            val uri = Uri.parse(url)

            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка перехода по ссылке", e)
        }
    }

    private fun handleBranchSelect() {
        Log.d(TAG, "Вызван метод branchSelect")
        // Используем Activity для запуска в главном потоке
        val activity = context as? Activity
        // onBranchSelect never runs when the context is not an Activity.
        activity?.runOnUiThread {
            onBranchSelect()
        }
    }

    private fun handleLinkAccount(type: String) {
        Log.d(TAG, "Привязка аккаунта типа: $type")
    }

    private fun handleGetDeviceToken(callback: String?) {
        Log.d(TAG, "Получение токена устройства, callback: $callback")
        if (isGoogleServicesAvailable()) {
            getFCMToken(callback)
        } else {
            // Если Google сервисы недоступны, возвращаем специальный токен
            val modifiedCallback = callback?.replace("device_token", "'no_push_service'")
            executeJavaScript(modifiedCallback)
        }
    }

    private fun getFCMToken(callback: String?) {
        // Fetching the token is asynchronous. The page gets an answer only on success, and a
        // failure is just logged.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                Log.d(TAG, "FCM TOKEN: $token")
                val modifiedCallback = callback?.replace("device_token", "'$token'")
                executeJavaScript(modifiedCallback)
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "Ошибка получения FCM токена", exception)
            }
    }

    private fun isGoogleServicesAvailable(): Boolean {
        return try {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Exception) {
            // Any exception from the availability check counts as unavailable, which sends the
            // page the no_push_service answer.
            false
        }
    }

    private fun handleIsBranches() {
        Log.d(TAG, "Проверка наличия филиалов")
    }

    private fun handleGetVersion(callback: String?) {
        Log.d(TAG, "Получение версии приложения, callback: $callback")
        try {
            val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
            // Every "version" substring is replaced, so the callback should contain it only as the
            // placeholder. Example: "getVer(version)" becomes "getVer('1.2')" when versionName is
            // 1.2.
            val modifiedCallback = callback?.replace("version", "'$versionName'")
            executeJavaScript(modifiedCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка получения версии", e)
        }
    }

    /**
     * Parses the "yyyy-MM-dd HH:mm" pattern in the device default time zone and returns epoch
     * milliseconds. Null or unparseable input falls back to the current time.
     */
    private fun parseDateTime(dateTime: String?): Long {
        return try {
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
            val date = dateTime?.let { formatter.parse(it) }
            date?.time ?: System.currentTimeMillis()
        } catch (e: Exception) {
            System.currentTimeMillis()
        }
    }

    private fun startActivity(intent: Intent) {
        try {
            // NEW_TASK is needed when the context is not an Activity. Errors such as no app
            // handling the intent are caught and logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка запуска Activity", e)
        }
    }

    private fun executeJavaScript(script: String?) {
        if (script == null) return
        val activity = context as? Activity
        activity?.runOnUiThread {
            // The javascript: scheme runs the script in the current page. WebView calls must be
            // made on the UI thread, which is why this goes through runOnUiThread.
            webView?.loadUrl("javascript: $script")
        }
    }

    private fun handleLoadNotifySettings() {
        Log.d(TAG, "Загрузка настроек уведомлений")
        val activity = context as? Activity
        activity?.runOnUiThread {
            val intent = Intent().apply {
                // Both branches use the same settings action. Below Android O the package and uid
                // are passed as plain "app_package" and "app_uid" extras instead of
                // EXTRA_APP_PACKAGE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                } else {
                    action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    putExtra("app_package", context.packageName)
                    putExtra("app_uid", context.applicationInfo.uid)
                }
            }
            startActivity(intent)
        }
    }

    /**
     * Runs in this order on the UI thread: WebView cache, history, all cookies, the app cache
     * directory, then a restart. Nothing happens when the context is not an Activity.
     */
    private fun handleClearCache() {
        Log.d(TAG, "Очистка кэша")

        val activity = context as? Activity
        activity?.runOnUiThread {
            // Очистка WebView кэша
            webView?.clearCache(true)

            // Удаляем историю WebView
            webView?.clearHistory()

            // Удаляем все cookie через CookieManager
            val cookieManager = CookieManager.getInstance()
            // Passing null means no callback, so cookie removal may still be running when the
            // restart below begins.
            cookieManager.removeAllCookies(null)

            // Очистка кэша приложения (на самом устройстве)
            val cacheDir = context.cacheDir
            // deleteRecursively removes the cache directory itself along with its contents.
            cacheDir.deleteRecursively()  // Удаление всех файлов в кэше

            resetApp()
        }
    }

    /**
     * Relaunches the app's launch activity with CLEAR_TOP and NEW_TASK, then finishes the current
     * activity when the context is an Activity. Both handleSaveCookie and handleClearCache call
     * this.
     */
    private fun resetApp() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        (context as? Activity)?.finish()
    }

    companion object {
        private const val TAG = "WebViewBridge"
    }
}
