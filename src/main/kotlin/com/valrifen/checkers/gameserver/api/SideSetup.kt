package com.valrifen.checkers.gameserver.api

import com.valrifen.checkers.core.domain.Level
import com.valrifen.checkers.core.domain.PlayerKind

/** Configuration for a single side beginning a game. */
data class SideSetup(val kind: PlayerKind, val level: Level? = null) {
  init {
    // A Smart Robot must have a level, and every other kind must not.
    require((kind == PlayerKind.SmartRobot) == (level != null)) {
      "Only a Smart Robot has a Level: $kind, $level"
    }
  }
}
