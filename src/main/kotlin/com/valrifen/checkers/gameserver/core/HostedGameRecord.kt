package com.valrifen.checkers.gameserver.core

import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.PlayerInfo

/**
 * What the store needs to remember about one game.
 */
data class HostedGameRecord(
	val gameId: GameId,
	val black: PlayerInfo,
	val white: PlayerInfo,
	val moves: List<Move>,
	val result: GameResult?
)
