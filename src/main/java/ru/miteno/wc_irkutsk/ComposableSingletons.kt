package ru.miteno.wc_irkutsk

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    internal val lambda_1: @Composable () -> Unit = {}

    internal val lambda_2: @Composable () -> Unit =
        { Text("Выберите клуб", style = MaterialTheme.typography.titleLarge) }
}
