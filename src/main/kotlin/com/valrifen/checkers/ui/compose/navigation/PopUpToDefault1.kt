/*
 * Stateless function object that receives a PopUpToBuilder and changes none of its settings.
 */
package com.valrifen.checkers.ui.compose.navigation

import androidx.navigation.PopUpToBuilder

object PopUpToDefault1 : (PopUpToBuilder) -> Unit {
    override fun invoke(builder: PopUpToBuilder) {
    }
}
