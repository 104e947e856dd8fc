/*
 * Plain data record pairing a game's id with both players and a ply count.
 */
package com.valrifen.checkers.gameserver.api

data class UnfinishedGame(
  val gameId: GameId,
  val black: PlayerInfo,
  val white: PlayerInfo,
  val ply: Int,
)
