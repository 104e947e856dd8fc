package com.valrifen.checkers.app.shared

import androidx.compose.runtime.Composable

/** Desktop: no reload is available. */
@Composable
fun rememberReload(): (() -> Unit)? = null
