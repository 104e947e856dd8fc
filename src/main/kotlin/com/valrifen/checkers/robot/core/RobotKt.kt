package com.valrifen.checkers.robot.core
