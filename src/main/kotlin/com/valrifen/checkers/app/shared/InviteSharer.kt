package com.valrifen.checkers.app.shared

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.valrifen.checkers.ui.compose.online.InviteSharer

/** Remembers the clipboard-backed [InviteSharer]. */
@Composable
fun rememberInviteSharer(): InviteSharer = remember { ClipboardInviteSharer }
