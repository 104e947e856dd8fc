/*
 * Serializable wire record for a player, holding only the player's name.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PlayerDto(
    val name: String,
)
