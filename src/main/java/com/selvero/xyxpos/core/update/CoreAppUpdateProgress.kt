package com.selvero.xyxpos.core.update

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 升级过程的阶段。
 */
enum class CoreAppUpdatePhase {
    IDLE,
    /** A secondary waits for the start confirmation; see [CoreAppUpdateProgress.State.countdownSeconds]. */
    WAITING_START,
    CHECKING,
    DOWNLOADING,
    INSTALLING,
    LATEST,
    FAILED
}

/**
 * 升级进度：阶段、开始倒计时，以及“从主机重试/立即升级”的入口，供升级界面展示和操作。
 */
object CoreAppUpdateProgress {
    data class State(
        val phase: CoreAppUpdatePhase = CoreAppUpdatePhase.IDLE,
        val countdownSeconds: Int? = null
    )

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    @Volatile
    private var retryFromMasterAction: (() -> Unit)? = null

    fun phase(phase: CoreAppUpdatePhase) {
        mutableState.value = State(phase = phase)
    }

    fun countdown(seconds: Int) {
        mutableState.value = State(phase = CoreAppUpdatePhase.WAITING_START, countdownSeconds = seconds)
    }

    /** The action replaces any earlier one; it is what the "update now" button runs. */
    fun setRetryFromMaster(action: () -> Unit) {
        retryFromMasterAction = action
    }

    fun retryFromMaster() {
        retryFromMasterAction?.invoke()
    }
}
