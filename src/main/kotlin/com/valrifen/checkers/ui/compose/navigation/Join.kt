/*
 * Declares a serializable value carrying one code string; equality compares only that string.
 */
package com.valrifen.checkers.ui.compose.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Join(val code: String)
