package com.valrifen.checkers.robot.core

import com.valrifen.checkers.core.domain.Square

/** A Robot's answer: the path of squares, with an optional search note. */
data class RobotMove(
    val path: List<Square>,
    val note: SearchNote? = null,
)
