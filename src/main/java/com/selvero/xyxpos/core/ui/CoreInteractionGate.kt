package com.selvero.xyxpos.core.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics

@Composable
fun CoreInteractionGate(
    blocked: Boolean,
    content: @Composable () -> Unit
) {
    // While blocked, hide the content from accessibility and swallow all key and pointer input.
    val interactionModifier = if (blocked) {
        Modifier
            .clearAndSetSemantics { }
            .onPreviewKeyEvent { true }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Runs until blocked turns false and this modifier leaves the chain, which
                    // cancels the loop.
                    while (true) {
                        // Consume in the initial pass so children never see the event.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        event.changes.forEach { it.consume() }
                    }
                }
            }
    } else {
        Modifier
    }

    // Box wraps content in both states, so toggling blocked keeps content in composition and its
    // state intact.
    Box(modifier = Modifier.fillMaxSize().then(interactionModifier)) {
        content()
    }
}
