package com.valrifen.checkers.ui.compose.common

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.PlayerInfo

/** What to call each kind of player. */
fun PlayerKind.label(): String = when (this) {
    // No else branch, so adding a PlayerKind will not compile until it is given a label here.
    PlayerKind.Human -> "Human"
    PlayerKind.RandomRobot -> "Random Robot"
    PlayerKind.SmartRobot -> "Smart Robot"
    PlayerKind.NeuralRobot -> "Neural Robot"
}

/** A level's name, in lower case. */
fun Level.label(): String = name.lowercase()

/** A side's name. */
fun Side.label(): String = name

/** The player's name, followed by their level if they have one. */
fun PlayerInfo.displayName(): String =
    level?.let { "$name (${it.label()})" } ?: name
