/*
 * Builds a display name for each side from a label for its PlayerKind plus a word drawn from
 * FUN_WORDS.
 */
package com.valrifen.checkers.gameserver.core

import com.valrifen.checkers.core.domain.PlayerKind
import kotlin.random.Random

/**
 * Auto-generates names for sides.
 */
class PlayerNames(private val random: Random) {
	/**
	 * Shuffling and taking two list entries gives each side a different entry, for example "Human
	 * Fog" and "Smart Robot Wren".
	 */
	fun forSides(black: PlayerKind, white: PlayerKind): Pair<String, String> {
		val words = FUN_WORDS.shuffled(random).take(2)
		return "${black.kindName()} ${words[0]}" to "${white.kindName()} ${words[1]}"
	}

	private fun PlayerKind.kindName() = when (this) {
		PlayerKind.Human -> "Human"
		PlayerKind.RandomRobot -> "Random Robot"
		PlayerKind.SmartRobot -> "Smart Robot"
		PlayerKind.NeuralRobot -> "Neural Robot"
	}
}

/**
 * Needs at least two entries, or words[1] fails.
 */
internal val FUN_WORDS: List<String> = listOf(
		"Fog", "Bob", "Pip", "Mist", "Ada", "Biscuit", "Comet", "Dot", "Echo", "Fizz",
		"Gizmo", "Hopper", "Ivy", "Jinx", "Kip", "Lark", "Moss", "Nimbus", "Olive", "Pebble",
		"Quill", "Ripple", "Sprout", "Tango", "Umber", "Vex", "Wren", "Yarrow", "Zest", "Bramble"
	)
