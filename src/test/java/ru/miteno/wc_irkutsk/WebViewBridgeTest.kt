/*
 * Sends each page action through the AndroidBridge of a freshly started activity, the way
 * window.doNative would, and checks the effect. That effect is the next started activity intent, a
 * cookie, or a javascript: URL loaded back into the WebView. send wraps the action and a data
 * object into one message and returns the next started intent, or null if none was started.
 * Malformed messages, unknown actions, isBranches and linkAccaunt must start nothing and leave the
 * WebView on the default site.
 */
package ru.miteno.wc_irkutsk

import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.Settings
import android.webkit.CookieManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Действия страницы через window.doNative, как их получает зарегистрированный AndroidBridge */
@RunWith(AndroidJUnit4::class)
class WebViewBridgeTest : AppTest() {
    private lateinit var activity: MainActivity

    @Before
    fun open() {
        activity = start()
    }

    private fun send(action: String, data: String = "{}"): Intent? {
        activity.bridge().doNative("""{"action": "$action", "data": $data}""")
        // Robolectric removes the intent it returns here, so each send sees only what its own
        // action started.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun contactAndMapActionsOpenViews() {
        // Every pair is built before any assertion, so all five actions run first; the phone
        // number must reach the tel: URI as digits only.
        mapOf(
            send("toCall", """{"phone": "+7 (3952) 12-34-56"}""") to "tel:73952123456",
            send("toWrite", """{"email": "club@wc.example"}""") to "mailto:?to=club@wc.example",
            send("getDirection", """{"destination": "Иркутск"}""") to "https://www.google.com/maps/dir/?api=1&destination=Иркутск",
            send("showOnTheMap", """{"location": "Иркутск"}""") to "geo:0,0?q=Иркутск",
            send("followTheLink", """{"url": "https://wc.example/news"}""") to "https://wc.example/news"
        ).forEach { (intent, uri) ->
            assertEquals(Intent.ACTION_VIEW, intent!!.action)
            assertEquals(Uri.parse(uri), intent.data)
        }
    }

    @Test
    fun calendarEventHasParsedTimes() {
        val intent = send("addCalEvent", """{"begin": "2026-12-20 10:00", "end": "2026-12-20 11:30", "event": "Йога", "location": "Зал 2"}""")!!
        // Begin and end are read as local date-times in the system zone; the end, 90 minutes
        // later, must equal begin plus 90 × 60,000 ms.
        val begin = LocalDateTime.of(2026, 12, 20, 10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(Intent.ACTION_EDIT, intent.action)
        assertEquals(begin, intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))
        assertEquals(begin + 90 * 60_000, intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0))
        assertEquals("Йога", intent.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals("Зал 2", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION))
    }

    @Test
    fun shareOtherOpensChooser() {
        val chooser = send("shareSocial", """{"app_type": "other", "text": "Тренировка", "url": "https://wc.example", "hash_tag": "#wc"}""")!!
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Text, URL and hash tag are joined with blank lines between them, while app_type vk with
        // empty fields starts nothing.
        assertEquals("Тренировка\n\nhttps://wc.example\n\n#wc", share.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(send("shareSocial", """{"app_type": "vk", "text": "", "url": "", "hash_tag": ""}"""))
    }

    @Test
    fun notifySettingsForThisApp() {
        val intent = send("loadNotifySettings")!!
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        assertEquals(BuildConfig.APPLICATION_ID, intent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun cookieAndCacheRestartApp() {
        // saveCookie must set the cookie for the domain and restart the app by starting
        // MainActivity; clearCache must start it again and leave no cookie for that domain.
        val restart = send("saveCookie", """{"name": "token", "value": "abc", "domain": "wc.example", "max-age": 3600}""")!!
        assertTrue(CookieManager.getInstance().getCookie("wc.example").contains("token=abc"))
        assertEquals(MainActivity::class.java.name, restart.component!!.className)

        assertEquals(MainActivity::class.java.name, send("clearCache")!!.component!!.className)
        assertNull(CookieManager.getInstance().getCookie("wc.example"))
    }

    @Test
    fun versionAndTokenReachPageCallback() {
        send("getVersion", """{"callback": "setVersion(version)"}""")
        // The placeholder name in the callback is replaced with a quoted value, and the result is
        // loaded as a javascript: URL.
        assertEquals("javascript: setVersion('1.11')", activity.webView().lastLoadedUrl)
        send("getDeviceToken", """{"callback": "setToken(device_token)"}""")
        assertEquals("javascript: setToken('no_push_service')", activity.webView().lastLoadedUrl)
    }

    @Test
    fun badMessagesAreIgnored() {
        // Covers an undefined value, an object with no action, an unknown action, text that is not
        // JSON, and two actions that must have no visible effect.
        listOf("undefined", "{}", """{"action": "fly"}""", "not json", """{"action": "isBranches"}""", """{"action": "linkAccaunt"}""")
            .forEach { activity.bridge().doNative(it) }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("https://mobile.example/?", activity.webView().lastLoadedUrl)
    }
}
