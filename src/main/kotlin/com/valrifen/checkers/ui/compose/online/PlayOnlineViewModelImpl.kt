package com.valrifen.checkers.ui.compose.online

import androidx.lifecycle.viewModelScope

import co.touchlab.kermit.Logger

import com.valrifen.checkers.gameserver.api.Invite
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.ui.compose.OnlineError
import com.valrifen.checkers.ui.compose.OnlineTable

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The [PlayOnlineViewModel] over the shared [OnlineTable]. This ViewModel reads the invite code and
 * redeems it, or creates a game, and opens the result. An invite to one of the user's own games is
 * refused without asking the table, and a refused redeem is mapped to a [JoinError].
 */
class PlayOnlineViewModelImpl(
    private val onlineTable: OnlineTable,
    private val log: Logger = Logger.withTag("PlayOnline"),
) : PlayOnlineViewModel() {

    private val mutableState = MutableStateFlow(PlayOnlineUiState())

    override val state: StateFlow<PlayOnlineUiState> = mutableState.asStateFlow()

    init {
        // Mirrors updateNeeded into the state for as long as viewModelScope lives.
        viewModelScope.launch { onlineTable.updateNeeded.collect { needed -> mutableState.update { it.copy(updateNeeded = needed) } } }
    }

    override fun onAction(action: PlayOnlineAction) {
        when (action) {
            is PlayOnlineAction.EditCode -> mutableState.update { it.copy(code = action.code, joinError = null) }
            is PlayOnlineAction.ChooseColour -> mutableState.update { it.copy(colour = action.colour) }
            PlayOnlineAction.Create -> create()
            PlayOnlineAction.Join -> join()
            // Clearing openGame once the screen reports the game open stops the same result from
            // opening again.
            PlayOnlineAction.GameOpened -> mutableState.update { it.copy(openGame = null) }
        }
    }

    private fun create() {
        if (!mutableState.value.canCreate) return
        mutableState.update { it.copy(busy = true, createFailed = false) }
        viewModelScope.launch {
            val colour = mutableState.value.colour
            when (val created = onlineTable.create(colour)) {
                is Outcome.Ok -> mutableState.update { it.copy(busy = false, openGame = created.value.seat.gameId) }
                is Outcome.Failed -> {
                    log.d { "Create refused: ${created.error}" }
                    // Only an Unreachable error sets the flag; any other refusal clears it, since
                    // busy and the flag are reset together.
                    mutableState.update { it.copy(busy = false, createFailed = created.error == OnlineError.Unreachable) }
                }
            }
        }
    }

    private fun join() {
        val state = mutableState.value
        if (!state.canJoin) return
        val invite = parseInviteCode(state.code)
        // Games without an invite are dropped, so only invites the user issued are compared.
        val ownInvites = onlineTable.games.value.mapNotNull { it.invite }
        when {
            invite == null -> mutableState.update { it.copy(joinError = JoinError.CodeUnknown) }
            // Redeeming one of the user's own invites is refused locally, without a call to the
            // table.
            invite in ownInvites -> mutableState.update { it.copy(joinError = JoinError.OwnInvite) }
            else -> redeem(invite)
        }
    }

    private fun redeem(invite: Invite) {
        mutableState.update { it.copy(busy = true, joinError = null) }
        viewModelScope.launch {
            when (val redeemed = onlineTable.redeem(invite)) {
                is Outcome.Ok -> mutableState.update { it.copy(busy = false, openGame = redeemed.value.gameId) }
                is Outcome.Failed -> {
                    log.d { "Redeem refused: ${redeemed.error}" }
                    mutableState.update { it.copy(busy = false, joinError = redeemed.error.joinError()) }
                }
            }
        }
    }
}

/** The join error to show for a failed redeem, or null when an update is needed instead. */
internal fun OnlineError.Redeem.joinError(): JoinError? = when (this) {
    OnlineError.InviteUnknown -> JoinError.CodeUnknown
    OnlineError.InviteUsed -> JoinError.GameTaken
    OnlineError.Unreachable -> JoinError.Unreachable
    // Null here means no join error is shown, because an update is needed instead.
    OnlineError.UpdateNeeded -> null
}
