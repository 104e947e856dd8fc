package com.valrifen.checkers.gameserver.protocol

import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import kotlin.time.Instant

// Exhaustive `when` (no else) → a compile error on a new event, so adding one forces
// its wire mapping. `UnknownEventDto` has no outgoing representation.
fun GameEvent.toDto(): EventDto =
	when (this) {
		is GameEvent.GameState -> GameStateDto(
			gameId.value, black.toDto(), white.toDto(), position.toDto(), ply,
			legalMoves.map { it.toDto() },
			lastMove?.toDto(),
			result?.toDto(),
			waitingForOpponent,
			lastActivity?.toString(),
		)
		is GameEvent.MovePlayed ->
			MovePlayedDto(move.toDto(), position.toDto(), ply, legalMoves.map { it.toDto() })
		is GameEvent.GameEnded -> GameEndedDto(result.toDto())
		// These events carry no payload, so each maps straight to its singleton DTO.
		GameEvent.GameAbandoned -> GameAbandonedDto
		GameEvent.OpponentJoined -> OpponentJoinedDto
	}

/**
 * @return this DTO as a [GameEvent], or `null` for [UnknownEventDto].
 */
fun EventDto.toApi(): GameEvent? =
	when (this) {
		is GameStateDto -> GameEvent.GameState(
			GameId(gameId), black.toApi(), white.toApi(), position.toApi(), ply,
			legalMoves.map { it.toMove() },
			lastMove?.toMove(),
			result?.toApi(),
			waitingForOpponent,
			lastActivity?.let { Instant.parse(it) },
		)
		is MovePlayedDto -> GameEvent.MovePlayed(
			move.toMove(), position.toApi(), ply, legalMoves.map { it.toMove() })
		is GameEndedDto -> GameEvent.GameEnded(result.toApi())
		// These DTOs are objects with no fields, so they are matched by equality rather than by
		// type.
		GameAbandonedDto -> GameEvent.GameAbandoned
		OpponentJoinedDto -> GameEvent.OpponentJoined
		// UnknownEventDto has no GameEvent counterpart, so it becomes null rather than an
		// exception, and callers must handle null.
		UnknownEventDto -> null
	}
