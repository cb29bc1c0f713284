package com.selvero.xyxpos.core.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/**
 * Holds background work back (through [CorePageTransitionGate]) while the page's content has not
 * been drawn yet; once [contentDrawn] is true, or the page leaves, the hold ends.
 */
@Composable
fun PageContentPriority(contentDrawn: Boolean) {
    DisposableEffect(contentDrawn) {
        val holdId = if (contentDrawn) null else CorePageTransitionGate.holdForPageContent()
        onDispose {
            holdId?.let(CorePageTransitionGate::releasePageContent)
        }
    }
}
