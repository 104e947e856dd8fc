package com.valrifen.checkers.ui.compose.home

import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.OnlineGame
import com.valrifen.checkers.ui.compose.OnlineTable
import com.valrifen.checkers.ui.compose.online.InviteSharer
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModelImpl(
    private val gameTable: GameTable,
    private val onlineTable: OnlineTable,
    private val inviteSharer: InviteSharer,
    private val clock: Clock = Clock.System,
    private val log: Logger = Logger.withTag("Home"),
) : HomeViewModel() {

    private val mutableState = MutableStateFlow(HomeUiState(copiesLink = inviteSharer.copiesLink))
    override val state: StateFlow<HomeUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // Emits only after both flows have a value, then again on any change to either.
            onlineTable.games.combine(onlineTable.updateNeeded) { games, updateNeeded ->
                games to updateNeeded
            }.collect { (games, updateNeeded) -> showOnline(games, updateNeeded) }
        }
    }

    override fun onAction(action: HomeAction) {
        when (action) {
            HomeAction.Shown -> shown()
            HomeAction.Resume -> resume()
            // Clearing gameId makes navigation happen once, so returning home doesn't reopen the
            // game.
            HomeAction.GameOpened -> mutableState.update { it.copy(gameId = null) }
            HomeAction.Abandon -> mutableState.update { it.copy(canAbandon = it.unfinished != null) }
            HomeAction.CancelAbandon -> mutableState.update { it.copy(canAbandon = false) }
            HomeAction.ConfirmAbandon -> abandon()
            is HomeAction.OpenOnline -> mutableState.update { it.copy(gameId = action.gameId) }
            is HomeAction.ViewResult -> viewResult(action.gameId)
            is HomeAction.Share -> share(action.gameId)
            is HomeAction.CancelOnline -> mutableState.update { it.copy(confirmingCancel = action.gameId) }
            HomeAction.KeepWaiting -> mutableState.update { it.copy(confirmingCancel = null) }
            HomeAction.ConfirmCancel -> cancel()
            HomeAction.TryAgain -> viewModelScope.launch { onlineTable.refresh() }
        }
    }

    private fun shown() {
        viewModelScope.launch { load() }
        // Renders the current online snapshot at once rather than waiting for the collector or the
        // refresh, so cards show before any network result arrives.
        showOnline(onlineTable.games.value, onlineTable.updateNeeded.value)
        viewModelScope.launch { onlineTable.refresh() }
    }

    private fun resume() {
        val current = mutableState.value.unfinished ?: return
        viewModelScope.launch {
            when (val opened = gameTable.resume(current.gameId)) {
                is Outcome.Ok ->
                    mutableState.update { it.copy(gameId = current.gameId) }

                is Outcome.Failed -> {
                    log.d { "Resume of ${current.gameId} refused: ${opened.error}; reloading" }
                    // A refused resume means the stored game is stale, so it is reloaded instead
                    // of navigating.
                    load()
                }
            }
        }
    }

    private fun abandon() {
        // Cleared before the null check, so the dialog closes even when no unfinished game
        // remains.
        mutableState.update { it.copy(canAbandon = false) }
        val current = mutableState.value.unfinished ?: return
        viewModelScope.launch {
            gameTable.abandon(current.gameId)
            load()
        }
    }

    private suspend fun load() {
        // Only the first unfinished game is kept. Null disables both resume and abandon.
        val unfinished = gameTable.findUnfinished().firstOrNull()
        mutableState.update { it.copy(unfinished = unfinished) }
    }

    private fun viewResult(gameId: GameId) {
        viewModelScope.launch {
            // The result is marked seen before navigating.
            onlineTable.resultSeen(gameId)
            mutableState.update { it.copy(gameId = gameId) }
        }
    }

    private fun share(gameId: GameId) {
        // Does nothing if the game is gone or has no invite.
        onlineTable.games.value.firstOrNull { it.seat.gameId == gameId }
            ?.invite?.let(inviteSharer::share)
    }

    private fun cancel() {
        val gameId = mutableState.value.confirmingCancel ?: return
        // The confirmation closes before the request runs, whatever its outcome. On failure, the
        // refresh re-syncs the list instead of restoring the dialog.
        mutableState.update { it.copy(confirmingCancel = null) }
        viewModelScope.launch {
            val outcome = onlineTable.cancel(gameId)
            if (outcome is Outcome.Failed) {
                log.d { "Cancel of $gameId refused: ${outcome.error}; refreshing" }
                onlineTable.refresh()
            }
        }
    }

    private fun showOnline(games: List<OnlineGame>, updateNeeded: Boolean) {
        // Every card is judged against one shared instant.
        val now = clock.now()
        val cards = games.mapNotNull { it.toCard(updateNeeded, now) }
        mutableState.update { state ->
            // While an update is needed, the can't-connect flag stays off.
            state.copy(
                cards = cards,
                cantConnect = !updateNeeded && cards.any { it.status == OnlineCardStatus.CantConnect },
                updateNeeded = updateNeeded,
            )
        }
    }
}
