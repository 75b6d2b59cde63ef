/*
 * Holds shared composable lambdas: an empty confirm-button slot and the branch selector title,
 * "Выберите клуб" in titleLarge style.
 */
package ru.miteno.wc_irkutsk

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletons {
    internal val emptyConfirmButton: @Composable () -> Unit = {}

    internal val branchSelectorTitle: @Composable () -> Unit =
        { Text("Выберите клуб", style = MaterialTheme.typography.titleLarge) }
}
