package com.valrifen.checkers.gameserver.core

/**
 * Thirty distinct words; `internal` limits visibility to this module.
 */
internal val FUN_WORDS: List<String> = listOf(
        "Fog", "Bob", "Pip", "Mist", "Ada", "Biscuit", "Comet", "Dot", "Echo", "Fizz",
        "Gizmo", "Hopper", "Ivy", "Jinx", "Kip", "Lark", "Moss", "Nimbus", "Olive", "Pebble",
        "Quill", "Ripple", "Sprout", "Tango", "Umber", "Vex", "Wren", "Yarrow", "Zest", "Bramble"
    )
