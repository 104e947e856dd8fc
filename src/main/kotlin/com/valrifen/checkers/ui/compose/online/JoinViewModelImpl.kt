package com.valrifen.checkers.ui.compose.online

import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.ui.compose.OnlineTable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The production [JoinViewModel]. Refuses the player their own invite,
 * tracks whether the client needs an update, and redeems the invite through
 * [OnlineTable] on [JoinAction.Join] so side effects stay out of the composable.
 */
internal class JoinViewModelImpl(
    code: String,
    private val onlineTable: OnlineTable,
    private val log: Logger = Logger.withTag("Join"),
) : JoinViewModel() {
    /**
     * Built once from the code given at construction; a later code needs a new instance.
     */
    private val mutableState = MutableStateFlow(initialState(code))
    override val state: StateFlow<JoinUiState> = mutableState.asStateFlow()

    init {
        // Mirror the table's update-needed flag into this screen's state.
        viewModelScope.launch {
            onlineTable.updateNeeded.collect { needed ->
                mutableState.update { it.copy(updateNeeded = needed) }
            }
        }
    }

    private fun initialState(code: String): JoinUiState {
        val invite = parseInviteCode(code)
        // Reads a snapshot of the games at construction, so invites created later are not matched
        // as the player's own.
        val own = onlineTable.games.value.mapNotNull { game -> game.invite }
        val error = when {
            invite == null -> JoinError.CodeUnknown
            invite in own -> JoinError.OwnInvite
            else -> null
        }
        return JoinUiState(invite = invite, error = error)
    }

    override fun onAction(action: JoinAction) {
        when (action) {
            JoinAction.Join -> join()
            JoinAction.NotNow -> mutableState.update { it.copy(goHome = true) }
            // Clearing openGame once the game is shown stops the screen from opening it again.
            JoinAction.GameOpened -> mutableState.update { it.copy(openGame = null) }
        }
    }

    private fun join() {
        val current = mutableState.value
        val invite = current.invite ?: return
        // Returns without touching state when canJoin is false, so a repeated Join starts no
        // second redeem.
        if (!current.canJoin) return
        // Clears any earlier error and marks it busy before the request starts, so the screen
        // shows progress at once.
        mutableState.update { it.copy(error = null, busy = true) }
        viewModelScope.launch {
            when (val redeemed = onlineTable.redeem(invite)) {
                is Outcome.Ok -> mutableState.update { it.copy(busy = false, openGame = redeemed.value.gameId) }
                is Outcome.Failed -> {
                    log.d { "Redeem refused: ${redeemed.error}" }
                    mutableState.update {
                        it.copy(error = redeemed.error.joinError(), busy = false)
                    }
                }
            }
        }
    }
}
