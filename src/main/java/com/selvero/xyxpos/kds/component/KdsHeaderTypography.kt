/*
 * Holds paired font sizes and line heights in sp for header text.
 */
package com.selvero.xyxpos.kds.component

internal object KdsHeaderTypography {
    const val TitleSp = 42
    const val TitleLineHeightSp = 54
    const val TimeSp = 32
    const val TimeLineHeightSp = 40
    const val BadgeSp = 16
    const val BadgeLineHeightSp = 20
    const val ControlSp = 32
    const val ControlLineHeightSp = 40
}
