package com.valrifen.checkers.core.pdn

/**
 * The reader rejects a GameType tag with any other value; files without the tag still pass.
 */
const val GAME_TYPE = "21"
