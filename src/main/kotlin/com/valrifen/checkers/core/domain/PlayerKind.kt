package com.valrifen.checkers.core.domain

/** What kind of player sits at a seat: a person or one of the robots. */
enum class PlayerKind { Human, RandomRobot, SmartRobot, NeuralRobot }
