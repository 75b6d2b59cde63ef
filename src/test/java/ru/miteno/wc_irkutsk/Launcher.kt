/*
 * Runs the app once against whatever answers at the configured database URL and prints the result
 * instead of asserting. It waits until something on screen is clickable or BranchViewModel has
 * logged, then prints those log entries, every text in the unmerged semantics tree, and the
 * WebView's last loaded URL.
 */
package ru.miteno.wc_irkutsk

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLog

/**
 * Запуск приложения под Robolectric (см. README): ждёт список клубов из базы и печатает, что на экране
 */
@RunWith(AndroidJUnit4::class)
class Launcher : AppTest() {
    @Test
    fun run() {
        val activity = start()
        // Either signal ends the wait; if neither comes, waitFor fails the run.
        waitFor {
            compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() ||
                ShadowLog.getLogsForTag("BranchViewModel").isNotEmpty()
        }
        ShadowLog.getLogsForTag("BranchViewModel").forEach { println("Лог: ${it.msg}: ${it.throwable}") }
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("Экран: $it") }
        println("WebView: ${activity.webView().lastLoadedUrl}")
    }
}
