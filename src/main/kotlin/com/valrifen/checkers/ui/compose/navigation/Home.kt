/*
 * Declares a serializable singleton with no properties, so every reference serializes identically.
 */
package com.valrifen.checkers.ui.compose.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Home
