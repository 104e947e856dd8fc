/*
 * Converts between the api types and their serializable DTOs in both directions, with each toDto
 * paired with a toApi that rebuilds the wrapper types from raw values. Identifiers travel bare:
 * GameId and Seat are unwrapped to value and token and rewrapped on the way back. The summary
 * carries lastActivity as ISO-8601 text and parses it back with Instant.parse, which throws on
 * malformed text.
 */
package com.valrifen.checkers.gameserver.protocol

import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameSummary
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.NewOnlineGame
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.Seat
import kotlin.time.Instant

// ── Api ↔ DTO mappers ────────────────────────────────────────────────────────
// Pure translation functions, next to the DTOs they produce.

fun ColourChoice.toDto(): ColourDto = when (this) {
    // The when has no else branch, so a new ColourChoice constant fails compilation here until it
    // is mapped.
    ColourChoice.Black -> ColourDto.Black
    ColourChoice.White -> ColourDto.White
    ColourChoice.Random -> ColourDto.Random
}

/**
 * Must mirror ColourChoice.toDto so a round trip returns the same choice, such as Random back to
 * Random.
 */
fun ColourDto.toApi(): ColourChoice = when (this) {
    ColourDto.Black -> ColourChoice.Black
    ColourDto.White -> ColourChoice.White
    ColourDto.Random -> ColourChoice.Random
}

/**
 * Flattens the seat and the invite into one DTO, keeping only the invite's code.
 */
fun NewOnlineGame.toDto(): NewOnlineGameDto = NewOnlineGameDto(
    gameId = seat.gameId.value,
    seat = seat.seat.token,
    side = seat.side.toDto(),
    invite = invite.code,
)

fun NewOnlineGameDto.toApi(): NewOnlineGame = NewOnlineGame(
    seat = OnlineSeat(GameId(gameId), Seat(seat), side.toApi()),
    invite = Invite(invite),
)

fun OnlineSeat.toDto(): OnlineSeatDto =
    OnlineSeatDto(gameId = gameId.value, seat = seat.token, side = side.toDto())

fun OnlineSeatDto.toApi(): OnlineSeat =
    OnlineSeat(gameId = GameId(gameId), seat = Seat(seat), side = side.toApi())

/**
 * The side to move is read from the position; a null result or lastActivity stays null in the DTO.
 */
fun GameEvent.GameState.toSummaryDto(): GameSummaryDto = GameSummaryDto(
    black = black.toDto(),
    white = white.toDto(),
    ply = ply,
    sideToMove = position.sideToMove.toDto(),
    waitingForOpponent = waitingForOpponent,
    result = result?.toDto(),
    lastActivity = lastActivity?.toString(),
)

/**
 * A null lastActivity stays null; otherwise the text is parsed into an Instant.
 */
fun GameSummaryDto.toApi(): GameSummary = GameSummary(
    black = black.toApi(),
    white = white.toApi(),
    ply = ply,
    sideToMove = sideToMove.toApi(),
    waitingForOpponent = waitingForOpponent,
    result = result?.toApi(),
    lastActivity = lastActivity?.let { Instant.parse(it) },
)

/**
 * Keeps move order; an empty list gives an empty moves list.
 */
fun List<Move>.toDto(): MoveHistoryDto =
    MoveHistoryDto(moves = map { it.toDto() })

/**
 * Each entry is rebuilt with toMove, in list order.
 */
fun MoveHistoryDto.toApi(): List<Move> = moves.map { it.toMove() }
