/*
 * Declares a stateless serializable singleton whose only identity is its type, with no fields.
 */
package com.valrifen.checkers.ui.compose.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PlayOnline
