/*
 * Holds the one unfinished Game as a nullable string field: each write replaces it and clear sets
 * it to null.
 */
package com.valrifen.checkers.gameserver.local

/** An in-memory implementation of [UnfinishedGameStore]. */
class InMemoryUnfinishedGameStore(private var text: String? = null) : UnfinishedGameStore {
    /**
     * Null until the first write or after clear, unless the constructor was given a text.
     */
    override fun read(): String? = text
    override fun write(text: String) {
        this.text = text
    }
    override fun clear() {
        text = null
    }
}
