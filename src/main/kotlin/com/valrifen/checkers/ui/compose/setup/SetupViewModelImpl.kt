/*
 * Holds the setup screen's state: which kind of player, and for a SmartRobot which level, each
 * side gets, plus the move-hint switch and any pending prompt. Actions from the UI update that
 * state. Start may first stop at a hint prompt, and only then calls gameTable.start. If that fails
 * because an unfinished game exists, a confirmation is shown, and confirming abandons those games
 * before starting again. The hint choice is written to both the shared UiSettings and the UI
 * state.
 */
package com.valrifen.checkers.ui.compose.setup

import androidx.lifecycle.viewModelScope
import com.valrifen.checkers.core.domain.PlayerKind
import com.valrifen.checkers.core.domain.Side
import com.valrifen.checkers.gameserver.api.HostingError
import com.valrifen.checkers.gameserver.api.Outcome
import com.valrifen.checkers.gameserver.api.SideSetup
import com.valrifen.checkers.ui.compose.GameTable
import com.valrifen.checkers.ui.compose.settings.UiSettings
import com.valrifen.checkers.ui.compose.settings.hintPromptLevel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class SetupViewModelImpl(
	private val gameTable: GameTable,
	private val settings: UiSettings,
	options: SetupOptions = SetupOptions(),
) : SetupViewModel() {
	/**
	 * Starts from the given options and the saved hint setting, so the screen opens with whatever
	 * was last chosen.
	 */
	private val mutableState: MutableStateFlow<SetupUiState> =
		MutableStateFlow(
			SetupUiState(
				options.kinds,
				moveHintsOn = settings.moveHintsOn,
			),
		)
	override val state: StateFlow<SetupUiState> = mutableState.asStateFlow()

	override fun onAction(action: SetupAction) {
		when (action) {
			is SetupAction.ChooseKind -> choose(action.side, kindSetup(action.kind))
			is SetupAction.ChooseLevel -> choose(action.side, SideSetup(PlayerKind.SmartRobot, action.level))
			SetupAction.Start -> askAboutHintsOrStart()
			is SetupAction.SetMoveHints -> setMoveHints(action.on)
			SetupAction.TurnHintsOff -> answerHintPrompt(keepHints = false)
			SetupAction.KeepHints -> answerHintPrompt(keepHints = true)
			SetupAction.ConfirmAbandon -> viewModelScope.launch { abandonThenStart() }
			SetupAction.CancelAbandon -> mutableState.update { it.copy(confirmingAbandon = false) }
			// Clearing openGame once the game is open stops the same id from opening it again.
			SetupAction.GameOpened -> mutableState.update { it.copy(openGame = null) }
		}
	}

	private fun choose(
		side: Side,
		setup: SideSetup,
	) = mutableState.update { if (side == Side.Black) it.copy(black = setup) else it.copy(white = setup) }

	/**
	 * Only a SmartRobot gets DEFAULT_LEVEL; every other kind has a null level.
	 */
	private fun kindSetup(kind: PlayerKind): SideSetup =
		SideSetup(kind, if (kind == PlayerKind.SmartRobot) DEFAULT_LEVEL else null)

	private fun setMoveHints(on: Boolean) {
		// Settings are written as well as the state, because askAboutHintsOrStart reads
		// moveHintsOn from settings, not from the state.
		settings.moveHintsOn = on
		mutableState.update { it.copy(moveHintsOn = on) }
	}

	/**
	 * Start either asks about move hints for a level not yet asked about, or just starts.
	 */
	private fun askAboutHintsOrStart() {
		val state = mutableState.value
		val level =
			hintPromptLevel(
				black = state.black,
				white = state.white,
				moveHintsOn = settings.moveHintsOn,
				levelsAskedAbout = settings.levelsAskedAbout,
			)
		// A non-null level means a prompt is due, so starting waits for the player's answer.
		if (level != null) {
			mutableState.update { it.copy(askingAboutHints = level) }
		} else {
			viewModelScope.launch { start() }
		}
	}

	private fun answerHintPrompt(keepHints: Boolean) {
		// With no prompt pending, a repeated answer does nothing.
		val level = mutableState.value.askingAboutHints ?: return
		// Adding the level to levelsAskedAbout means the next call to hintPromptLevel is given
		// that level as already asked.
		settings.levelsAskedAbout = settings.levelsAskedAbout + level
		setMoveHints(keepHints)
		mutableState.update { it.copy(askingAboutHints = null) }
		viewModelScope.launch { start() }
	}

	private suspend fun start() {
		val state = mutableState.value
		when (val outcome = gameTable.start(state.black, state.white)) {
			is Outcome.Ok ->
				mutableState.update { it.copy(openGame = outcome.value) }

			is Outcome.Failed ->
				mutableState.update { it.copy(confirmingAbandon = outcome.error == HostingError.UnfinishedGameExists) }
		}
	}

	private suspend fun abandonThenStart() {
		mutableState.update { it.copy(confirmingAbandon = false) }
		// Every unfinished game found is abandoned before the retry, so start does not find them
		// again.
		gameTable.findUnfinished().forEach { gameTable.abandon(it.gameId) }
		start()
	}
}
