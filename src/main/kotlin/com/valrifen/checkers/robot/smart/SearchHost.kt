/*
 * A suspending move-choice contract, plus a per-game reset and a close call.
 */
package com.valrifen.checkers.robot.smart

import com.valrifen.checkers.core.domain.Position

interface SearchHost {
    suspend fun choose(position: Position, history: List<Position>): SearchResult
    fun newGame()
    fun close()
}
