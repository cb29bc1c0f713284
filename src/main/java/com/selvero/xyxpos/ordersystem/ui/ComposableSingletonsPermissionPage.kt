/*
 * Holds the permission page's two button labels as top-level lambdas with a RowScope receiver, so
 * they can serve as button content. Each is created once and shows a core string resource through
 * CoreActionButtonText at ssp(22).
 */
package com.selvero.xyxpos.ordersystem.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText

internal val permissionRequestAllButtonText: @Composable RowScope.() -> kotlin.Unit = {
    CoreActionButtonText(
        text = stringResource(id = R.string.permission_request_all),
        fontSize = ssp(22),
    )
}

internal val openSettingsButtonText: @Composable RowScope.() -> kotlin.Unit = {
    CoreActionButtonText(
        text = stringResource(id = R.string.permission_open_settings),
        fontSize = ssp(22),
    )
}
