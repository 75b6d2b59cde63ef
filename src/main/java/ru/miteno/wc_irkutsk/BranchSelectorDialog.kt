/*
 * Shows the branches as a dialog that closes only when one is picked: onDismissRequest does
 * nothing, so back presses and outside taps keep it open, and the caller must set isVisible to
 * false after onSelect. Each branch becomes a full-width clickable row, with the name above the
 * address, inside a scrolling column so long lists stay reachable.
 */
package ru.miteno.wc_irkutsk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Диалог выбора клуба: закрывается только выбором
 */
@Composable
fun BranchSelectorDialog(branches: List<Branch>, onSelect: (Branch) -> Unit, isVisible: Boolean) {
    // Returning early composes nothing, so the caller hides the dialog by changing isVisible.
    if (!isVisible) return

    AlertDialog(
        onDismissRequest = {},
        confirmButton = ComposableSingletons.emptyConfirmButton,
        title = ComposableSingletons.branchSelectorTitle,
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Rows follow list order; with an empty list no rows appear, and because dismissal
                // is ignored the dialog stays until isVisible changes.
                branches.forEach { branch ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelect(branch) }
                            .padding(vertical = 8.dp)
                    ) {
                        Text(branch.name, style = MaterialTheme.typography.titleMedium)
                        Text(branch.address, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    )
}
