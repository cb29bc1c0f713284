/*
 * Holds a composable lambda that draws the cancel string from the core module's resources as
 * action button text at 24 scaled-sp in medium weight.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

/**
 * Because its receiver is RowScope, it can only be invoked from within a Row's content.
 */
internal val settingBackgroundDialogChromeLambda: @Composable RowScope.() -> Unit = {
    CoreActionButtonText(
        text = stringResource(id = R.string.core_common_cancel),
        fontSize = 24.ssp(),
        fontWeight = FontWeight.Medium,
    )
}
