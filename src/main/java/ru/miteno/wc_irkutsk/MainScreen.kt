/*
 * Builds the app's only screen: a web view between two spacers that paint the status-bar and
 * navigation-bar areas, plus a branch picker dialog. The page reports colours through a callback.
 * That callback writes state which recolours the spacers and, through an effect, the system bars.
 * The branch list and selected URL are collected from the view model, and picking a branch goes
 * back to the model, which changes the URL given to the web view.
 */
package ru.miteno.wc_irkutsk

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController

@Composable
fun MainScreen(model: BranchViewModel = viewModel()) {

    // These values are ARGB ints, and they seed statusBarColor and navigationBarColor only once,
    // because remember keeps those states across recompositions.
    var headerColor by remember { mutableIntStateOf(AndroidColor.parseColor("#D42427")) }
    var footerColor by remember { mutableIntStateOf(AndroidColor.parseColor("#F5F5F5")) }

    var showBranchSelector by remember { mutableStateOf(false) }

    val branches by model.branches.collectAsState()
    val selectedUrl by model.selectedUrl.collectAsState()

    // Only branches with status 1 are offered in the dialog.
    val activeBranches = branches.filter { it.status == 1 }

    val systemUiController = rememberSystemUiController()
    var statusBarColor by remember { mutableStateOf(Color(headerColor)) }
    var navigationBarColor by remember { mutableStateOf(Color(footerColor)) }

    // Обновление статус бара и навигационной панели при изменении цветов
    LaunchedEffect(statusBarColor, navigationBarColor) {
        // darkIcons is fixed to false, so status-bar icons stay light whatever header colour the
        // page sends.
        systemUiController.setStatusBarColor(
            color = statusBarColor,
            darkIcons = false
        )

        // Icons turn dark only on a light bar. With the default #F5F5F5 the brightness is about
        // 0.96, so the icons are dark.
        systemUiController.setNavigationBarColor(
            color = navigationBarColor,
            darkIcons = navigationBarColor.isLight()
        )
    }

    // This fallback page loads while no branch is chosen, and in that case the dialog below is
    // forced visible.
    val url = selectedUrl ?: "https://mobile.example/?"

    Box(
        modifier = Modifier
            .fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .background(statusBarColor)
            )

            // Основной контент WebView
            Box(
                modifier = Modifier
                    .weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                // The first lambda takes the header and bottom colours as ints and updates both
                // pairs of state, which restarts the bar effect. The second lambda opens the
                // branch selector.
                CustomWebView(url, { header, bottom ->
                    headerColor = header
                    footerColor = bottom
                    statusBarColor = Color(header)
                    navigationBarColor = Color(bottom)
                }, {
                    showBranchSelector = true
                })
            }

            Spacer(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .background(navigationBarColor)
            )
        }

        // The dialog stays shown until selectedUrl is non-null, even after onSelect clears the
        // flag.
        BranchSelectorDialog(
            branches = activeBranches,
            onSelect = { model.selectBranch(it); showBranchSelector = false },
            isVisible = showBranchSelector || selectedUrl == null
        )

    }
}

// Вспомогательная функция для определения светлоты цвета
private fun Color.isLight(): Boolean {
    // Вычисляем яркость по формуле с учетом чувствительности человеческого глаза
    val brightness = red * 0.299f + green * 0.587f + blue * 0.114f
    // For the default header #D42427 the brightness is 0.831·0.299 + 0.141·0.587 + 0.153·0.114 ≈
    // 0.35, so it counts as dark.
    return brightness > 0.5f
}
