/*
 * Turns on edge-to-edge drawing, then shows MainScreen with a BranchViewModel built over
 * PreferencesManager for the application context.
 */
package ru.miteno.wc_irkutsk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Цвета системных панелей рисуют полосы MainScreen
        enableEdgeToEdge()
        setContent {
            // viewModel runs this initializer only when no BranchViewModel exists yet, so
            // configuration changes reuse the same one.
            MainScreen(viewModel { BranchViewModel(PreferencesManager(applicationContext)) })
        }
    }
}
