@file:JvmName("SavesKt")

package com.valrifen.checkers.gameserver.local

import com.valrifen.checkers.core.pdn.GameRecord
import com.valrifen.checkers.core.pdn.PlayerRecord
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.PlayerInfo
import com.valrifen.checkers.gameserver.api.UnfinishedGame

/** The resume offer for an unfinished [GameRecord]. */
fun GameRecord.toUnfinishedGame(): UnfinishedGame =
    UnfinishedGame(
        gameId = GameId(gameId),
        black = black.toInfo(),
        white = white.toInfo(),
        ply = moves.size,
    )

/**
 * Drops model, which PlayerInfo has no field for. The other fields mirror toRecord.
 */
fun PlayerRecord.toInfo() = PlayerInfo(
    name = name,
    kind = kind,
    level = level,
)
