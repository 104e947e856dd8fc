/*
 * Declares a serializable data object without properties; toString yields its bare name.
 */
package com.valrifen.checkers.ui.compose.navigation

import kotlinx.serialization.Serializable

@Serializable
data object Setup
