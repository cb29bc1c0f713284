/*
 * Holds text and QR payloads for the register and tutorial guide panels, the register QR's loading
 * and error state, and optional title resource ids.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberCenterGuideUiState(
    val registerTitle: String,
    val registerSubtitle: String,
    val tutorialTitle: String,
    val tutorialSubtitle: String,
    val registerQrContent: String,
    val registerQrLoading: Boolean,
    val registerQrErrorText: String?,
    val tutorialQrContent: String,
    val registerTitleResId: Int? = null,
    val registerSubtitleResId: Int? = null,
    val tutorialTitleResId: Int? = null,
    val tutorialSubtitleResId: Int? = null,
)
