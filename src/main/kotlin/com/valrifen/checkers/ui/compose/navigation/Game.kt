/*
 * Serializable record holding a single game identifier as a plain string.
 */
package com.valrifen.checkers.ui.compose.navigation

import kotlinx.serialization.Serializable

@Serializable
data class Game(val gameId: String)
