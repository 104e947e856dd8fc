package com.valrifen.checkers.core.pdn

/**
 * Entry points for writing and reading PDN text.
 */
object Pdn {
    fun write(record: GameRecord): String = PdnWriter.write(record)

    /** The first game in [text], or [PdnGame.Rejected] when there is none; never thrown. */
    fun read(text: String): PdnGame = readAll(text).firstOrNull() ?: PdnGame.Rejected(Rejection.Unreadable(text))

    /** Every game in [text], in file order. */
    fun readAll(text: String): Sequence<PdnGame> = PdnReader.readAll(text)
}
