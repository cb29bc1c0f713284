/*
 * Writes display-area settings on the IO dispatcher, then reports the outcome: onSaved on success,
 * or a log entry and an error notice on failure. setSaving(false) runs in finally, so the saving
 * flag clears whether the save succeeds, fails or is cancelled.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.setting.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveTableDisplayAreaSettings(
    context: Context,
    settings: TableDisplayAreaSettings,
    onSaved: (TableDisplayAreaSettings) -> Unit,
    setSaving: (Boolean) -> Unit,
) {
    try {
        // Only the store write is guarded; a failure in onSaved is not reported as a save failure.
        val result = try {
            withContext(Dispatchers.IO) {
                TableDisplayAreaSettingsStore.save(context, settings)
            }
            Result.success(Unit)
        } catch (error: Throwable) {
            // Cancellation is rethrown rather than wrapped as a failure, so the caller's coroutine
            // still cancels and no error notice appears.
            if (error is CancellationException) {
                throw error
            }
            Result.failure(error)
        }
        // onSaved runs back on the caller's dispatcher, after withContext has left IO.
        result.onSuccess { onSaved(settings) }
        result.onFailure { error ->
            CoreLogger.e("TableDisplayArea", "保存桌台范围失败 settings=$settings", error)
            // The user sees only a generic operation-failed string; the error details go to the
            // log alone.
            CoreProminentNoticeManager.showError(
                context.getString(R.string.setting_device_operation_failed)
            )
        }
    } finally {
        setSaving(false)
    }
}
