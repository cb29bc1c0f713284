/*
 * Collects fixed layout sizes for cards, dialogs, controls and page spacing as bare numbers in dp
 * units, not Dp values, so each use site picks its own conversion. Most are Int; the two dialog
 * heights are Float.
 */
package com.selvero.xyxpos.kds.component

internal object KdsDimensions {
    const val StandardIconDp = 24
    const val LargeIconDp = 32
    const val MinimumTouchDp = 44
    const val ControlHeightDp = 60
    const val QuantityStepButtonDp = 64
    const val CardCornerRadiusDp = 10
    const val CardSpacingDp = 20
    const val PageHorizontalPaddingDp = 20
    const val PageVerticalPaddingDp = 23
    const val MergedTileHeightDp = 100
    const val OrderCardWidthDp = 418
    const val OrderCardHeightDp = 742
    const val OrderCardHeaderHeightDp = 100
    const val OrderCardHeaderTitleTopDp = 16
    const val OrderCardHeaderTitleRowHeightDp = 40
    /**
     * Header rows sit at absolute top offsets within the 100 dp card header: the metadata row
     * starts at 54 and its 32 dp height ends at 86.
     */
    const val OrderCardHeaderMetadataTopDp = 54
    const val OrderCardHeaderMetadataRowHeightDp = 32
    const val OrderCardFooterHeightDp = 48
    const val DishCardMinHeightDp = 252
    const val DishCardHeaderHeightDp = 50
    const val DishCardFooterHeightDp = 48
    const val DetailCardMinHeightDp = 160
    const val DetailCardHeaderHeightDp = 44
    const val FilterTopGapDp = 47
    const val ContentTopGapDp = 24
    const val DialogPaddingDp = 36
    const val DialogActionHeightDp = 64
    const val DialogPrimaryActionWidthDp = 220
    const val DialogSecondaryActionWidthDp = 180
    /**
     * These two are Float, unlike the other Int constants, so they can be passed wherever a Float
     * height is expected without conversion.
     */
    const val QuantityDialogHeightDp = 620f
    const val ReminderDialogHeightDp = 720f
    const val StageTabContentEndInsetDp = 2
    const val BottomChipWidthDp = 109
    const val BottomChipHeightDp = 64
}
