/*
 * Serializable event, tagged "movePlayed" when written polymorphically as an EventDto, that
 * reports a move, the resulting position, the ply and the legal moves that follow.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("movePlayed")
data class MovePlayedDto(
    val move: List<Int>,
    val position: PositionDto,
    val ply: Int,
    val legalMoves: List<List<Int>>,
) : EventDto
