/*
 * Chooses the station title: a trimmed, non-blank display name is shown as raw text. Otherwise the
 * title is a string resource chosen by binding mode, so "  " with ALL gives the all-stations text.
 */
package com.selvero.xyxpos.kds

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.kds.KdsStallBindingMode
import com.selvero.xyxpos.core.ui.text.CoreText

object KdsStationTitlePolicy {

    fun resolve(
        stationDisplayName: String,
        bindingMode: KdsStallBindingMode
    ): CoreText {
        return stationDisplayName.trim()
            .takeIf(String::isNotBlank)
            ?.let(CoreText::raw)
            ?: when (bindingMode) {
                KdsStallBindingMode.ALL -> CoreText.resource(R.string.core_common_all_stations)
                KdsStallBindingMode.PARTIAL -> CoreText.resource(R.string.core_common_selected_stations)
            }
    }
}
