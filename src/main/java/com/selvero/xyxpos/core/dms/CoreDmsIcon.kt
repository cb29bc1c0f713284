/*
 * Shows the DMS entry icon, an outlined vector whose content description is the DMS name from
 * resources.
 */
package com.selvero.xyxpos.core.dms

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DevicesOther
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selvero.xyxpos.corebase.R

/**
 * 设备管理（DMS）入口图标，按给定宽度等比显示。
 */
@Composable
fun CoreDmsIcon(modifier: Modifier = Modifier) {
    // The 1:1 aspect ratio makes height follow the given width, so callers size it by width alone.
    Image(
        imageVector = Icons.Outlined.DevicesOther,
        contentDescription = stringResource(R.string.core_dms_name),
        modifier = modifier.aspectRatio(1f)
    )
}
