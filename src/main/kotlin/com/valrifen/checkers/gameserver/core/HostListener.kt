package com.valrifen.checkers.gameserver.core

import com.valrifen.checkers.gameserver.api.GameId

/**
 * Watches the host for change in state.
 */
interface HostListener {
	/**
	 * Something happened in [game].
	 */
	fun changed(game: HostedGameRecord)

	/**
	 * The [gameId] ended without finishing.
	 */
	fun abandoned(gameId: GameId)

	companion object {
		// No-op listener for hosts that need no notification of changes or abandonment.
		val None: HostListener = object : HostListener {
			override fun changed(game: HostedGameRecord) {}

			override fun abandoned(gameId: GameId) {}
		}
	}
}
