package com.valrifen.checkers.gameserver.api

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind

/** A user in checkers. */
data class PlayerInfo(val name: String, val kind: PlayerKind, val level: Level?)
