package com.valrifen.checkers.gameserver.protocol

import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.GameplayError.GameOver
import com.valrifen.checkers.gameserver.api.GameplayError.IllegalMove
import com.valrifen.checkers.gameserver.api.GameplayError.InvalidSeat
import com.valrifen.checkers.gameserver.api.GameplayError.NotYourTurn
import com.valrifen.checkers.gameserver.api.GameplayError.StalePly
import com.valrifen.checkers.gameserver.api.GameplayError.WaitingForOpponent
import com.valrifen.checkers.gameserver.api.OnlineHostingError
import com.valrifen.checkers.gameserver.api.OnlineHostingError.InviteUnknown
import com.valrifen.checkers.gameserver.api.OnlineHostingError.InviteUsed
import com.valrifen.checkers.gameserver.api.OnlineHostingError.OpponentAlreadyJoined
import com.valrifen.checkers.gameserver.api.UnknownGame
import com.valrifen.checkers.gameserver.api.Unreachable

/**
 * Codes shared by both error hierarchies; using one constant keeps the two mappings from drifting
 * apart.
 */
private const val UNKNOWN_GAME = "unknownGame"
private const val INVALID_SEAT = "invalidSeat"

// Every sendable error; decoding picks the one whose wire form matches.
private val gameplayErrors: List<GameplayError> =
	listOf(UnknownGame, InvalidSeat, NotYourTurn, StalePly, IllegalMove, GameOver, WaitingForOpponent)

/**
 * Decoding only finds members listed here, so a new sendable error must be added here too or its
 * code decodes to null.
 */
private val onlineHostingErrors: List<OnlineHostingError> =
	listOf(UnknownGame, InvalidSeat, InviteUnknown, InviteUsed, OpponentAlreadyJoined)

// Derived from the sealed hierarchy (exhaustive `when` → compile error on a new
// member) so adding one without picking a wire tag fails the build.
fun GameplayError.toDto(): ErrorDto = ErrorDto(
	when (this) {
		// Tags must be unique within a hierarchy, because decoding returns the first entry whose
		// tag matches.
		UnknownGame -> UNKNOWN_GAME
		InvalidSeat -> INVALID_SEAT
		NotYourTurn -> "notYourTurn"
		StalePly -> "stalePly"
		IllegalMove -> "illegalMove"
		GameOver -> "gameOver"
		WaitingForOpponent -> "waitingForOpponent"
		// Unreachable must stay out of both decode lists: firstOrNull calls toDto on each entry,
		// so it would throw instead of returning null.
		Unreachable -> throw IllegalArgumentException("Unreachable is never sent")
	},
)

// Derived the same way: adding an OnlineHostingError without a wire tag fails the build.
fun OnlineHostingError.toDto(): ErrorDto = ErrorDto(
	when (this) {
		UnknownGame -> UNKNOWN_GAME
		InvalidSeat -> INVALID_SEAT
		InviteUnknown -> "inviteUnknown"
		InviteUsed -> "inviteUsed"
		OpponentAlreadyJoined -> "opponentAlreadyJoined"
		Unreachable -> throw IllegalArgumentException("Unreachable is never sent")
	},
)

/** @return this DTO's gameplay error, or `null` for an unrecognised code. */
fun ErrorDto.toGameplayError(): GameplayError? =
	gameplayErrors.firstOrNull { it.toDto() == this }

/** @return this DTO's online-hosting error, or `null` for an unrecognised code. */
fun ErrorDto.toOnlineHostingError(): OnlineHostingError? =
	onlineHostingErrors.firstOrNull { it.toDto() == this }
