/*
 * Maps a nullable host flag to a role label string resource; null yields the pending label.
 */
package com.selvero.xyxpos.core.ui.topbar

import com.selvero.xyxpos.corebase.R

fun posRoleLabelResource(isHost: Boolean?): Int {
    return when (isHost) {
        true -> R.string.core_base_primary
        false -> R.string.core_base_secondary
        null -> com.selvero.xyxpos.core.R.string.core_pos_role_pending
    }
}
