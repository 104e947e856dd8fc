@file:JvmName("SetupViewModelKt")

package com.valrifen.checkers.ui.compose.setup

import com.valrifen.checkers.core.domain.Level

/**
 * From Java this is SetupViewModelKt.getDEFAULT_LEVEL(); JvmName avoids a SetupViewModelKtKt
 * class.
 */
val DEFAULT_LEVEL = Level.Medium
