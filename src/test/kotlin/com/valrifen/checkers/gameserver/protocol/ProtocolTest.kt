/*
 * Checks that the wire protocol maps API values to DTOs and back without loss, and that bad wire
 * data is refused. Events go through toDto, Protocol.encodeEvent, Protocol.decodeEvent and toApi,
 * and must come back equal to what went in. Commands, seats, move histories, summaries and errors
 * round-trip through their own mappers. Wire values that do not fit together are refused with
 * IllegalArgumentException, or as null where the mapper returns a nullable value.
 */
package com.valrifen.checkers.gameserver.protocol

import com.valrifen.checkers.core.domain.DrawReason
import com.valrifen.checkers.core.domain.GameResult
import com.valrifen.checkers.core.domain.Move
import com.valrifen.checkers.core.domain.Piece
import com.valrifen.checkers.core.domain.PieceKind
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.domain.WinReason
import com.valrifen.checkers.gameserver.api.ColourChoice
import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.NewOnlineGame
import com.valrifen.checkers.gameserver.api.OnlineHostingError
import com.valrifen.checkers.gameserver.api.OnlineSeat
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.UnknownGame
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.time.Instant

class ProtocolTest {
    /**
     * Builds a move from its square numbers in path order, so move(1, 10, 19) is a double jump.
     */
    private fun move(vararg squares: Int) = Move(squares.map(::Square))

    // Every piece letter, both sides to move, wins and draws.
    private val position = Position(
        mapOf(
            Square(1) to Piece(Side.Black, PieceKind.Man), Square(6) to Piece(Side.Black, PieceKind.King),
            Square(27) to Piece(Side.White, PieceKind.Man), Square(32) to Piece(Side.White, PieceKind.King),
        ),
        Side.White,
    )
    /**
     * Every field holds a non-default value, among them ply 7, two moves, a win result, the
     * waiting flag and a fixed instant, so any field dropped on the wire breaks equality.
     */
    private val state = GameEvent.GameState(
        GameId("g1"), PlayerInfo("Ann", PlayerKind.Human, null), PlayerInfo("Bob", PlayerKind.Human, null),
        position, 7, listOf(move(27, 23), move(32, 28)), move(1, 5),
        GameResult.Win(Side.Black, WinReason.OpponentResigned), true, Instant.parse("2025-01-02T03:04:05Z"),
    )

    @Test
    fun `events survive the wire both ways`() {
        // The list spans an initial state, a join, a move with Black to move at ply 8, a draw, an
        // abandonment, and both the win in state and the draw here.
        val events = listOf(
            state,
            GameEvent.OpponentJoined,
            GameEvent.MovePlayed(move(1, 10, 19), position.copy(sideToMove = Side.Black), 8, emptyList()),
            GameEvent.GameEnded(GameResult.Draw(DrawReason.FortyMoveRule)),
            GameEvent.GameAbandoned,
        )
        for (event in events) {
            // The full path goes API to DTO to JSON text and back, so both the mapper and the
            // serializer are under test.
            assertEquals(event, Protocol.decodeEvent(Protocol.encodeEvent(event.toDto())).toApi())
        }
        // An event with no fields encodes to its type tag alone, which fixes the exact wire text.
        assertEquals("""{"type":"opponentJoined"}""", Protocol.encodeEvent(GameEvent.OpponentJoined.toDto()))
    }

    @Test
    fun `an unknown event type decodes to UnknownEventDto and no api event`() {
        val dto = Protocol.decodeEvent("""{"type":"chat","text":"hi"}""")
        assertEquals(UnknownEventDto, dto)
        // An unrecognised type decodes without failing and maps to no API event.
        assertNull(dto.toApi())
    }

    @Test
    fun `commands and errors map both ways`() {
        val seat = OnlineSeat(GameId("g1"), Seat("s1"), Side.White)
        val created = NewOnlineGame(seat, Invite("ABCD2345"))
        assertEquals(created, created.toDto().toApi())
        assertEquals(seat, seat.toDto().toApi())
        // Each colour choice must survive being carried in a create request.
        for (colour in ColourChoice.entries) assertEquals(colour, CreateGameRequest(colour).colour.toApi())
        val history = listOf(move(9, 13), move(22, 18), move(13, 22, 15))
        // The history includes the three-square jump 13x22x15 as well as simple moves.
        assertEquals(history, history.toDto().toApi())

        val summary = state.toSummaryDto().toApi()
        // The summary is compared field by field with the state it was made from.
        assertEquals(listOf(state.black, state.white, 7, Side.White, true, state.result, state.lastActivity),
            with(summary) { listOf(black, white, ply, sideToMove, waitingForOpponent, result, lastActivity) })

        for (error in listOf(UnknownGame, GameplayError.NotYourTurn, GameplayError.StalePly, GameplayError.GameOver))
            assertEquals(error, error.toDto().toGameplayError())
        for (error in listOf(UnknownGame, OnlineHostingError.InviteUnknown, OnlineHostingError.InviteUsed))
            assertEquals(error, error.toDto().toOnlineHostingError())
        // An error code from the hosting set has no gameplay meaning and maps to null.
        assertNull(ErrorDto("inviteUsed").toGameplayError())
    }

    @Test
    fun `inconsistent wire values are rejected`() {
        // A win must name a winning side, so a resignation with no side is refused.
        assertFailsWith<IllegalArgumentException> { ResultDto(null, ReasonDto.OpponentResigned).toApi() }
        // A forty-move draw names no side, so giving it one is refused.
        assertFailsWith<IllegalArgumentException> { ResultDto(SideDto.Black, ReasonDto.FortyMoveRule).toApi() }
        // A board string of 31 characters is refused rather than padded.
        assertFailsWith<IllegalArgumentException> { PositionDto("b".repeat(31), SideDto.Black).toApi() }
        // Square 33 lies off the 32-square board, so the squares are returned as null instead of
        // throwing.
        assertEquals(null, PlayMoveRequest(0, listOf(9, 33)).squares())
    }
}
