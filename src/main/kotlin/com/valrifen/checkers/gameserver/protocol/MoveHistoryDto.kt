/*
 * Serializable move list in which each move is itself a list of integers.
 */
package com.valrifen.checkers.gameserver.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MoveHistoryDto(
    val moves: List<List<Int>>,
)
