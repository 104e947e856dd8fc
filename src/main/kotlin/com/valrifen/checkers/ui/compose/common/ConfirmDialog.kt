package com.valrifen.checkers.ui.compose.common

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * A generic two button confirmation dialog. The dismiss button is the "changed my mind" button, the
 * confirm button goes through with the action.
 *
 * @param title What is being asked.
 * @param text A longer, more detailed question.
 * @param confirm The label on the button that goes through with the action.
 * @param dismiss The label on the button that cancels.
 * @param onConfirm Called when the confirm button is clicked. The dialog is not dismissed for you,
 * the caller should do that as part of [onConfirm] if that is needed.
 * @param onDismiss Called when the dismiss button is clicked or the dialog is dismissed from outside.
 */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    dismiss: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // The back gesture and a tap outside both reach onDismiss, same as the dismiss button. The
    // confirm button never closes the dialog itself, so onConfirm must hide it or it stays on
    // screen.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismiss) } },
        title = { Text(title) },
        text = { Text(text) }
    )
}
