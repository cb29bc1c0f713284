/*
 * Builds the dialog's data by reading the saved display-area settings and loading desk areas,
 * keeping only positive ids.
 */
package com.selvero.xyxpos.setting.dialog

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettingsStore
import com.selvero.xyxpos.core.util.DeskInfoUtil

internal suspend fun ProduceStateScope<TableDisplayAreaDialogData?>.loadTableDisplayAreaDialogData(
    context: Context,
): TableDisplayAreaDialogData {
    // This read sits outside runCatching, so its failure reaches the caller instead of using any
    // fallback.
    val settings = TableDisplayAreaSettingsStore.read(context)
    // On failure, keep the areas that are already shown.
    val areas = runCatching {
        DeskInfoUtil.loadDeskAreasBlocking().filter { it.id > 0L }
    }.getOrElse { value?.areas.orEmpty() }
    return TableDisplayAreaDialogData(
        areas = areas,
        settings = settings,
    )
}
