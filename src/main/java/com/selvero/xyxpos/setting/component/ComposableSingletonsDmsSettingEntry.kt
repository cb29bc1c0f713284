package com.selvero.xyxpos.setting.component

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selvero.xyxpos.core.dms.CoreDmsIcon
import com.selvero.xyxpos.core.ui.adapt.sdp

/** Composable content for the DMS setting entry: the DMS icon and the entry itself. */
internal object `ComposableSingletonsDmsSettingEntryKt` {
    /**
     * The width of 64 goes through sdp, so the icon scales with the screen adaptation instead of
     * using a fixed dp.
     */
    internal val dmsIcon: @Composable () -> Unit = {
        CoreDmsIcon(Modifier.width(64.sdp()))
    }

    /**
     * DmsSettingEntry is called with no arguments, so it depends entirely on its own defaults.
     */
    internal val dmsSettingEntryPreview: @Composable () -> Unit = {
        DmsSettingEntry()
    }
}
