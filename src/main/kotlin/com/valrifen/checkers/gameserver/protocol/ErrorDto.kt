/*
 * Serializable error reply carrying only a code string, with no message field.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ErrorDto(val code: String)
