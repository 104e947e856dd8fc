/*
 * Declares a serializable value holding a single gameId string, compared and copied by value.
 */
package com.valrifen.checkers.ui.compose.navigation

import kotlinx.serialization.Serializable

@Serializable
data class MoveList(val gameId: String)
