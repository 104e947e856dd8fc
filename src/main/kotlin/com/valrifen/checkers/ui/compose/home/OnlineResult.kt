package com.valrifen.checkers.ui.compose.home

/** How an online game ended. */
enum class OnlineResult { Won, Lost, Draw }
