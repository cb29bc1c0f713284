/*
 * Shared colours and corner shapes for the shift handover screens. The shapes are composable
 * functions whose radii are scaled through sdp().
 */
package com.selvero.xyxpos.pos.handover

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.selvero.xyxpos.core.ui.adapt.sdp

internal val shiftHandoverOrangeColor = Color(0xFFFF5C00)

internal val shiftHandoverLightOrangeColor = Color(0xFFFFF5EE)

internal val shiftHandoverPageBgColor = Color(0xFFF5F4F5)

@Composable
internal fun shiftHandoverCardShape() = RoundedCornerShape(10.sdp())

@Composable
internal fun shiftHandoverSmallCardShape() = RoundedCornerShape(8.sdp())

@Composable
internal fun shiftHandoverPillShape() = RoundedCornerShape(58.sdp())
