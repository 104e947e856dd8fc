/*
 * Serializable summary of one game's players, turn state and outcome; lastActivity defaults to
 * null, so decoding accepts payloads without it.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

@Serializable
data class GameSummaryDto(
    val black: PlayerDto,
    val white: PlayerDto,
    val ply: Int,
    val sideToMove: SideDto,
    val waitingForOpponent: Boolean,
    val result: ResultDto?,
    val lastActivity: String? = null,
)
