package com.valrifen.checkers.gameserver.api

/**
 * Result of a hosting API call: either a value or a typed error, without exceptions.
 */
sealed interface Outcome<out T, out E> {
    /**
     * Nothing in the unused slot lets each case fit any Outcome through covariance.
     */
    data class Ok<T>(val value: T) : Outcome<T, Nothing>

    data class Failed<E>(val error: E) : Outcome<Nothing, E>
}
