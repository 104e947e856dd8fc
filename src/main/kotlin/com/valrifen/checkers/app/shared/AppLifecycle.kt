package com.valrifen.checkers.app.shared

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Tracks whether the UI is currently at least started.
 */
class AppLifecycle {
    /** Reflects the UI's lifecycle, published from ReportLifecycle in App.kt. */
    val started: MutableStateFlow<Boolean> = MutableStateFlow(false)
}
