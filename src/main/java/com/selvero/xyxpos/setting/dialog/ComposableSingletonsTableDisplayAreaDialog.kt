/*
 * Keeps the table display area dialog's composable lambdas as object fields: a title text, sample
 * content built from two fixed areas with only the area whose first argument is 1L in the settings
 * set, and a preview that shows that sample inside CoreFormDialog.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.TableDisplayAreaSettings
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.setting.R

/**
 * Each field is built once, when the object initializes, so every caller reuses the same lambda
 * instance rather than making a new one per composition.
 */
object `ComposableSingletonsTableDisplayAreaDialogKt` {
    internal val tableAreasTitle: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.setting_table_areas),
            color = Color.Black,
            fontSize = ssp(30),
            fontWeight = FontWeight.SemiBold
        )
    }

    // Sample content with no-op callbacks
    internal val tableDisplayAreaDialogSampleContent: @Composable () -> Unit = {
        val sampleData = TableDisplayAreaDialogData(
            listOf(
                DeskAreaEntity(1L, "大厅", null, 1L),
                DeskAreaEntity(2L, "包厢", null, 1L)
            ),
            TableDisplayAreaSettings(setOf(1L))
        )
        TableDisplayAreaDialogContent(
            sampleData,
            false,
            {},
            {}
        )
    }

    /**
     * Reads tableDisplayAreaDialogSampleContent as the dialog body; this works because object
     * properties initialize top to bottom and that field is declared above.
     */
    internal val tableDisplayAreaDialogPreview: @Composable () -> Unit = {
        CoreFormDialog(
            {},
            760f,
            content = tableDisplayAreaDialogSampleContent
        )
    }
}
