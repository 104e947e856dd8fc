/*
 * Serializable wire record pairing a board string with the side to move.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PositionDto(
    val board: String,
    val sideToMove: SideDto,
)
