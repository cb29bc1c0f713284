/*
 * Holds the fixed dp sizes for the header's station icon, stage tabs, action buttons, badges and
 * filter controls.
 */
package com.selvero.xyxpos.kds.component

internal object KdsHeaderDimensions {
    const val StationIconDp = 50
    const val StageTabWidthDp = 144
    const val StageTabHeightDp = 74
    /**
     * The content is 68 of the 74 dp tab height, leaving 6 dp.
     */
    const val StageTabContentHeightDp = 68
    const val StageBarHeightDp = 80
    const val ActionTouchDp = 64
    const val ActionIconDp = 32
    const val StageBadgeSizeDp = 26
    const val ViewTabWidthDp = 144

    const val ControlHeightDp = 72
    const val ServiceFilterWidthDp = 220
    const val QuickFilterMaxWidthDp = 900
    const val SegmentedItemHeightDp = 60
}
