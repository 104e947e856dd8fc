package com.valrifen.checkers.core.pdn

/** Thrown when a decode rejects a game, carrying the [Rejection] as its reason. */
internal class RejectedException(val reason: Rejection) : Exception(reason.toString())
