package com.valrifen.checkers.gameserver.local

/**
 * A single-slot store for the one unfinished Game, as text. It holds at most one Game at a time:
 * writing replaces, [clear] removes.
 */
interface UnfinishedGameStore {
    /** The stored Game, or null if there isn't one. */
    fun read(): String?

    /** Stores [text] as the (only) Game, replacing any previous one. */
    fun write(text: String)

    /** Removes the stored Game. Absent, it is a no-op. */
    fun clear()
}
