/*
 * Thin private extensions over Compose MutableState and MutableIntState, visible only inside this
 * file: each reader returns the holder's current value and each writer replaces it, giving every
 * piece of screen state its own named accessor.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.member.MemUserEntity
import com.selvero.xyxpos.pos.bean.member.MemberTransactionDatePreset
import com.selvero.xyxpos.pos.bean.member.MemberTransactionRecordUiState
import kotlinx.coroutines.Job

// Small helpers that read and write Compose state values used by the member transaction detail screen.

private fun MutableState<MemberTransactionDatePreset>.readDatePreset() = value

/**
 * Reading value during composition records a snapshot read, so a composable calling this helper
 * recomposes when the text changes.
 */
private fun MutableState<String>.readFirstText() = value

private fun MutableState<String>.readSecondText() = value

private fun MutableState<Boolean>.readFirstFlag() = value

/**
 * Assigning value goes through the snapshot system, and whether readers are invalidated depends on
 * the state's mutation policy.
 */
private fun MutableState<Boolean>.writeFirstFlag(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readSecondFlag() = value

private fun MutableState<Boolean>.writeSecondFlag(newValue: Boolean) {
    value = newValue
}

private fun MutableState<String>.readThirdText() = value

private fun MutableState<List<MemUserEntity>>.readMemUsers() = value

private fun MutableState<Boolean>.readThirdFlag() = value

private fun MutableState<Boolean>.writeThirdFlag(newValue: Boolean) {
    value = newValue
}

/**
 * The state may hold null, and the helper passes it through unchanged.
 */
private fun MutableState<Long?>.readLongValue() = value

private fun MutableState<String>.readFourthText() = value

private fun MutableState<Boolean>.readFourthFlag() = value

private fun MutableState<Boolean>.writeFourthFlag(newValue: Boolean) {
    value = newValue
}

private fun MutableState<String>.readFifthText() = value

private fun MutableState<Boolean>.readFifthFlag() = value

private fun MutableState<Boolean>.writeFifthFlag(newValue: Boolean) {
    value = newValue
}

private fun MutableState<List<MemberTransactionRecordUiState>>.readRecords() = value

private fun MutableState<Boolean>.readSixthFlag() = value

private fun MutableState<Boolean>.writeSixthFlag(newValue: Boolean) {
    value = newValue
}

private fun MutableState<Boolean>.readSeventhFlag() = value

private fun MutableState<Boolean>.writeSeventhFlag(newValue: Boolean) {
    value = newValue
}

private fun MutableState<String>.readSixthText() = value

/**
 * Reading intValue returns the primitive Int without boxing.
 */
private fun MutableIntState.readCounter() = intValue

/**
 * Only the reference is returned, or null if none is held; the job is neither started nor
 * cancelled here.
 */
private fun MutableState<Job?>.readJob() = value

private fun MutableState<Long?>.readFirstLong() = value

private fun MutableState<Long?>.readSecondLong() = value

/**
 * Like the other Long? readers, this may return null.
 */
private fun MutableState<Long?>.readThirdLong() = value
