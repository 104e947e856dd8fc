/*
 * Drives one human-versus-human game on InMemoryGameHost through every refusal the host gives for
 * a move or resignation, checking that each bad request comes back as Outcome.Failed with a
 * specific GameplayError rather than an exception. Good requests in between move the game forward,
 * so later checks see a game at ply 1 and then a resigned, finished game that no longer counts as
 * unfinished.
 */
package com.valrifen.checkers.gameserver.core

import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Position
import com.valrifen.checkers.core.domain.Square
import com.valrifen.checkers.core.engine.Rules
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.GameplayError
import com.valrifen.checkers.gameserver.api.NewGame
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.Seat
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.gameserver.api.UnknownGame
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest

class InMemoryGameHostTest {
    private val human = SideSetup(PlayerKind.Human)

    @Test
    fun refusesStaleOutOfTurnIllegalAndFinishedPlay() = runTest {
        val host = InMemoryGameHost()
        // The cast throws ClassCastException if createGame fails, so a refused creation stops the
        // test here.
        val (id, seats) = (host.createGame(human, human) as Outcome.Ok<NewGame>).value
        val opening = Rules.legalMoves(Position.Opening)
        val first = opening[0].path
        fun failed(error: GameplayError): Outcome<Unit, GameplayError> = Outcome.Failed(error)

        assertEquals(failed(GameplayError.InvalidSeat), host.playMove(id, Seat("nobody"), 0, first))
        assertEquals(failed(UnknownGame), host.playMove(GameId("nope"), seats.black, 0, first))
        assertEquals(failed(GameplayError.NotYourTurn), host.playMove(id, seats.white, 0, first))
        // No move has been played yet, so the only ply the host accepts is 0; ply 1 is refused as
        // stale.
        assertEquals(failed(GameplayError.StalePly), host.playMove(id, seats.black, 1, first))
        assertEquals(Outcome.Ok(Unit), host.playMove(id, seats.black, 0, first))
        // A resent move succeeds again; another path at a played ply is stale.
        assertEquals(Outcome.Ok(Unit), host.playMove(id, seats.black, 0, first))
        assertEquals(failed(GameplayError.StalePly), host.playMove(id, seats.black, 0, opening[1].path))
        // Seat, turn and ply all match here, with White to move at ply 1, so only the path 9 to 14
        // is at fault.
        assertEquals(failed(GameplayError.IllegalMove), host.playMove(id, seats.white, 1, listOf(Square(9), Square(14))))

        assertEquals(Outcome.Ok(Unit), host.resign(id, seats.white))
        // A second resignation by the same seat still returns Ok, while the other seat is told the
        // game is over.
        assertEquals(Outcome.Ok(Unit), host.resign(id, seats.white))
        assertEquals(failed(GameplayError.GameOver), host.resign(id, seats.black))
        assertEquals(failed(GameplayError.GameOver), host.playMove(id, seats.white, 1, listOf(Square(21), Square(17))))
        // A resigned game is finished, so the host lists no unfinished games.
        assertEquals(emptyList(), host.findUnfinishedGames())
    }
}
