package com.valrifen.checkers.gameserver.api

/** A player's requested colour for a new game; [Random] assigns it at random. */
enum class ColourChoice { Black, White, Random }
