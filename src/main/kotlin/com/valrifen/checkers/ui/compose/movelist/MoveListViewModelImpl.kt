package com.valrifen.checkers.ui.compose.movelist

import androidx.lifecycle.viewModelScope

import co.touchlab.kermit.Logger

import com.valrifen.checkers.gameserver.api.GameEvent
import com.valrifen.checkers.gameserver.api.GameId
import com.valrifen.checkers.gameserver.api.Gameplay
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.ui.compose.common.GoHome
import com.valrifen.checkers.ui.compose.common.Recovery
import com.valrifen.checkers.ui.compose.common.refused

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The real [MoveListViewModel]: relays the game's event flow into the
 * [MoveListMerge], fetching the applied-move list when the merge asks for it.
 *
 * A [GameEvent.GameAbandoned] cancels the subscription and reports
 * [GoHome.Abandoned] via [MoveListUiState.goHome]. A refused observe or
 * [Gameplay.moveHistory] whose recovery is [Recovery.GoHome] does the same,
 * reporting [GoHome.Silently].
 */
public class MoveListViewModelImpl(
    private val gameId: GameId,
    private val gameplay: Gameplay,
    private val log: Logger = Logger.withTag("MoveList"),
) : MoveListViewModel() {

    private val mutableState: MutableStateFlow<MoveListUiState> =
        MutableStateFlow(MoveListUiState())

    override val state: StateFlow<MoveListUiState> = mutableState.asStateFlow()

    private var merge: MoveListMerge = MoveListMerge().shown()

    // Still null if the launched coroutine refuses before launch returns.
    private var observing: Job?

    init {
        observing = viewModelScope.launch {
            when (val observed = gameplay.observe(gameId)) {
                is Outcome.Ok -> observed.value.collect(::onEvent)
                is Outcome.Failed -> recover(log.refused("observe", observed.error))
            }
        }
    }

    /**
     * On a [Recovery.GoHome] refusal, cancel the subscription and send the
     * shell Home silently; other recoveries are ignored.
     */
    private fun recover(recovery: Recovery) {
        // Any other recovery leaves the subscription running and the state unchanged.
        if (recovery == Recovery.GoHome) {
            goHome(GoHome.Silently)
        }
    }

    /** Cancel the subscription and publish the disappearance reason. */
    private fun goHome(reason: GoHome) {
        // Only the subscription is cancelled; a history fetch already launched runs on in
        // viewModelScope.
        observing?.cancel()
        // Only goHome changes; the moves already shown stay in the state.
        mutableState.update { it.copy(goHome = reason) }
    }

    private fun onEvent(event: GameEvent) {
        // Handled before the merge, so an abandoned game neither feeds the merge nor publishes
        // moves.
        if (event == GameEvent.GameAbandoned) {
            log.i { "$gameId was abandoned elsewhere; going Home" }
            goHome(GoHome.Abandoned)
            return
        }
        merge = merge.receive(event)

        if (merge.fetchHistory) {
            fetchHistory()
        }

        // Publishes the merge right away; a requested history publishes again when it arrives.
        publish()
    }

    private fun fetchHistory() {
        // Marked before the coroutine launches, so any event arriving meanwhile sees the fetch as
        // already pending.
        merge = merge.historyRequested()
        viewModelScope.launch {
            when (val history = gameplay.moveHistory(gameId)) {
                is Outcome.Ok -> {
                    // Reads the merge as it stands when the history arrives, so events received
                    // during the fetch are kept.
                    merge = merge.withHistory(history.value)
                    publish()
                }
                is Outcome.Failed -> recover(log.refused("moveHistory", history.error))
            }
        }
    }

    private fun publish() {
        mutableState.update { current ->
            current.copy(moves = merge.moves)
        }
    }
}
