package com.selvero.xyxpos.pos.table

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.table.TableStatusFilter

private fun readResumed(state: MutableState<Boolean>): Boolean = state.value

private fun writeResumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readRuntimeVersion(state: MutableIntState): Int = state.intValue

private fun readAreaVersion(state: MutableIntState): Int = state.intValue

private fun readPendingRefresh(state: MutableState<Boolean>): Boolean = state.value

private fun writePendingRefresh(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readResumedState(state: MutableState<Boolean>): Boolean = state.value

private fun writeResumedState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOpenDeskState(state: MutableState<OpenDeskDialogUiState?>): OpenDeskDialogUiState? = state.value

private fun readPendingDeskId(state: MutableState<Long?>): Long? = state.value

private fun readDeskStopPending(state: MutableState<Boolean>): Boolean = state.value

private fun writeDeskStopPending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSelectionActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeSelectionActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSearchText(state: MutableState<String>): String = state.value

private fun DisposableEffectScope.createLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    persistentRefreshTriggerEnabled: Boolean,
    isResumed: MutableState<Boolean>,
    refreshOnResume: MutableState<Boolean>,
    runtimeVersion: MutableIntState,
    areaVersion: MutableIntState,
    isDeskStatusLoading: MutableState<Boolean>,
    openDeskState: MutableState<OpenDeskDialogUiState?>,
    pendingDeskId: MutableState<Long?>
): DisposableEffectResult {
    // The observer keeps the state objects and the trigger flag it was given when the effect
    // started.
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        handleLifecycleEvent(
            persistentRefreshTriggerEnabled = persistentRefreshTriggerEnabled,
            isResumed = isResumed,
            refreshOnResume = refreshOnResume,
            runtimeVersion = runtimeVersion,
            areaVersion = areaVersion,
            isDeskStatusLoading = isDeskStatusLoading,
            openDeskState = openDeskState,
            pendingDeskId = pendingDeskId,
            event = event
        )
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
    // Removing the observer on dispose stops it from writing into these states after the effect
    // leaves composition.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
    }
}

// A pause marks a refresh as pending; the next resume bumps both versions so the data reloads.
private fun handleLifecycleEvent(
    persistentRefreshTriggerEnabled: Boolean,
    isResumed: MutableState<Boolean>,
    refreshOnResume: MutableState<Boolean>,
    runtimeVersion: MutableIntState,
    areaVersion: MutableIntState,
    isDeskStatusLoading: MutableState<Boolean>,
    openDeskState: MutableState<OpenDeskDialogUiState?>,
    pendingDeskId: MutableState<Long?>,
    event: Lifecycle.Event
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            writeResumedState(isResumed, true)
            // Only a resume that follows a pause reloads, and only while
            // persistentRefreshTriggerEnabled is true. A pause sets the flag even with the trigger
            // off, and the flag stays set until a resume with the trigger on clears it.
            if (persistentRefreshTriggerEnabled && readPendingRefresh(refreshOnResume)) {
                // The flag is cleared before the bump, so a second resume without a new pause does
                // not reload again.
                writePendingRefresh(refreshOnResume, false)
                // Each triggered reload raises both counters by one. For example, runtimeVersion 4
                // and areaVersion 2 become 5 and 3.
                writeRuntimeVersion(runtimeVersion, readRuntimeVersion(runtimeVersion) + 1)
                writeAreaVersion(areaVersion, readAreaVersion(areaVersion) + 1)
                // This is logged after the writes, so the trace shows the new versions.
                CoreLogger.perf(
                    "RefreshTrace",
                    "table_order_trigger source=on_resume " +
                        "runtimeVersion=${readRuntimeVersion(runtimeVersion)} " +
                        "areaVersion=${readAreaVersion(areaVersion)}"
                )
            }
        }

        Lifecycle.Event.ON_PAUSE -> {
            // isResumed turns false on pause, not on stop, so a screen that is visible but paused
            // already counts as not resumed.
            writeResumedState(isResumed, false)
            writePendingRefresh(refreshOnResume, true)
        }

        Lifecycle.Event.ON_STOP -> {
            // If desk status is still loading when the screen stops, the open-desk dialog state
            // and pending desk id are dropped, so the screen comes back with no dialog and no
            // pending desk. The loading flag is cleared last.
            if (readDeskStopPending(isDeskStatusLoading)) {
                writeOpenDeskState(openDeskState, null)
                writePendingDeskId(pendingDeskId, null)
                writeDeskStopPending(isDeskStatusLoading, false)
            }
        }

        else -> Unit
    }
}

private fun readDeskIdFilter(state: MutableState<Long>): Long = state.value

private fun writeDeskIdFilter(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readAreaIdFilter(state: MutableState<Long>): Long = state.value

private fun writeAreaIdFilter(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readStatusFilter(state: MutableState<TableStatusFilter>): TableStatusFilter {
    return state.value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDeskInfo(state: MutableState<DeskInfoEntity?>): DeskInfoEntity? {
    return state.value
}

private fun readForceResetTarget(
    state: MutableState<TableForceResetTarget?>
): TableForceResetTarget? {
    return state.value
}

private fun readConfirmShown(state: MutableState<Boolean>): Boolean = state.value

private fun writeConfirmShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOrderDisplay(state: MutableState<TableOrderDisplay?>): TableOrderDisplay? {
    return state.value
}
