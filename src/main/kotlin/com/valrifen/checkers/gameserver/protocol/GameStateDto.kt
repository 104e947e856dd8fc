package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Full game snapshot, serialized as the `gameState` event.
 *
 * Fields after `legalMoves` are optional on the wire and take their
 * defaults when absent:
 * - `lastMove`, `result` and `lastActivity` default to `null`
 * - `waitingForOpponent` defaults to `false`
 */
@Serializable
@SerialName("gameState")
data class GameStateDto(
    val gameId: String,
    val black: PlayerDto,
    val white: PlayerDto,
    val position: PositionDto,
    val ply: Int,
    val legalMoves: List<List<Int>>,
    val lastMove: List<Int>? = null,
    val result: ResultDto? = null,
    // Reconnection fields; optional, with defaults.
    val waitingForOpponent: Boolean = false,
    val lastActivity: String? = null,
) : EventDto
