package com.valrifen.checkers.gameserver.api

/**
 * A one-shot invite code, nominally [LENGTH] characters over [ALPHABET].
 *
 * Alphabet is uppercase with 0/1/I/L/O (and lowercase) excluded so a shared
 * code can't be misread when typed by hand.
 */
@JvmInline
value class Invite(val code: String) {
    companion object {
        /**
         * 31 symbols, so eight characters give 31^8, about 852 billion, codes.
         */
        const val ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
        const val LENGTH = 8
    }
}
