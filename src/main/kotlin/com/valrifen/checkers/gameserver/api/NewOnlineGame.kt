package com.valrifen.checkers.gameserver.api

/** The creator's reservation: one seat + the invite for its opponent. */
data class NewOnlineGame(val seat: OnlineSeat, val invite: Invite)
