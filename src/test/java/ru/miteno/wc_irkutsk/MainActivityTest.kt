package ru.miteno.wc_irkutsk

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest : AppTest() {

    @Test
    fun startShowsDefaultSiteAndClubDialog() {
        val activity = start()
        assertEquals("https://mobile.example/?", activity.webView().lastLoadedUrl)
        compose.onNodeWithText("Выберите клуб").assertExists()
    }
}
