package com.selvero.xyxpos.core.log

/**
 * Warning-level trace of one recovery run: its stages, failures and received bodies, all under the
 * run's name so the lines can be followed together.
 */
class CoreRecoveryTrace(
    private val name: String,
    private val detail: String = "",
) {
    fun event(stage: String, detail: String = "") {
        CoreLogger.w(TAG, "recovery=$name ${this.detail} stage=$stage $detail".trimEnd())
    }

    fun failure(stage: String, error: Throwable, detail: String = "") {
        CoreLogger.e(TAG, "recovery=$name ${this.detail} stage=$stage failed $detail".trimEnd(), error)
    }

    /** Bodies may carry secrets, so they are redacted before they are written. */
    fun body(label: String, raw: String?) {
        CoreLogger.w(TAG, "recovery=$name ${this.detail} $label=${CoreLogRedactor.redact(raw.orEmpty())}")
    }

    private companion object {
        const val TAG = "RecoveryTrace"
    }
}
