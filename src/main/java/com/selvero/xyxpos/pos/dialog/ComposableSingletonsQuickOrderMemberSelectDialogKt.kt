/*
 * Holds ready-made composable lambdas for the quick-order member select dialog: three tinted icons
 * (a close icon and two scanner icons) and two dialog previews. Each preview lambda wraps a
 * matching content lambda in BaseDialog through this object, so the preview and the content it
 * shows are kept as separate values. The empty preview passes no members and an empty keyword. The
 * sample preview passes preview members, a keyword and a selected id.
 */
package com.selvero.xyxpos.pos.dialog

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground

/**
 * Each lambda is a val in an object, so it is built once on first access and the same instance is
 * reused on every recomposition.
 */
object `ComposableSingletonsQuickOrderMemberSelectDialogKt` {
    /**
     * A null contentDescription marks the icon as decorative, so any accessibility label must come
     * from the element that hosts it.
     */
    internal val clearButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = null,
            modifier = Modifier.size(sdp(20)),
            tint = MemberSecondaryText
        )
    }

    /**
     * Same scanner glyph as scanModuleIcon, only larger (42 versus 22 sdp).
     */
    internal val scanCircleIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The Box only centres the icon inside whatever size the caller gives it.
            Icon(
                imageVector = Icons.Outlined.QrCodeScanner,
                contentDescription = null,
                modifier = Modifier.size(sdp(42)),
                tint = MemberAccent
            )
        }
    }

    internal val scanModuleIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Sized at 22 sdp for a compact slot, unlike the 42 sdp circle variant.
            Icon(
                imageVector = Icons.Outlined.QrCodeScanner,
                contentDescription = null,
                modifier = Modifier.size(sdp(22)),
                tint = MemberAccent
            )
        }
    }

    // Preview content with no members
    internal val emptyMemberSelectContent: @Composable () -> Unit = {
        QuickOrderMemberSelectDialogContent(
            members = emptyList(),
            keyword = "",
            searching = false,
            hasSearched = false,
            selectedMemberId = null,
            onKeywordChange = {},
            onDismiss = {},
            onSearch = {},
            onSelect = {}
        )
    }

    /**
     * Dialog size depends on orientation: portrait gives 700 wide with a minimum height of 1100,
     * landscape gives 1060 wide with a minimum height of 680.
     */
    internal val emptyMemberSelectDialogPreview: @Composable () -> Unit = {
        BaseDialog(
            onDismiss = {},
            config = BaseDialogConfig(
                widthDp = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1060f,
                minHeightDp = if (LocalComposeWindowMetrics.current.isPortrait) 1100f else 680f,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                )
            ),
            content = `ComposableSingletonsQuickOrderMemberSelectDialogKt`.emptyMemberSelectContent
        )
    }

    // Preview content with sample members and a selected one
    internal val sampleMemberSelectContent: @Composable () -> Unit = {
        QuickOrderMemberSelectDialogContent(
            members = quickOrderMemberSelectPreviewMembers,
            keyword = "138",
            searching = false,
            hasSearched = true,
            selectedMemberId = 1L,
            onKeywordChange = {},
            onDismiss = {},
            onSearch = {},
            onSelect = {}
        )
    }

    /**
     * Uses the same orientation-based size as the empty preview, so the two states can be compared
     * at equal dimensions.
     */
    internal val sampleMemberSelectDialogPreview: @Composable () -> Unit = {
        BaseDialog(
            onDismiss = {},
            config = BaseDialogConfig(
                widthDp = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1060f,
                minHeightDp = if (LocalComposeWindowMetrics.current.isPortrait) 1100f else 680f,
                background = DialogBackground.ColorBackground(
                    color = Color.White
                )
            ),
            content = `ComposableSingletonsQuickOrderMemberSelectDialogKt`.sampleMemberSelectContent
        )
    }
}
