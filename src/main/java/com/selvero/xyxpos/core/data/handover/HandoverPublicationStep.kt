package com.selvero.xyxpos.core.data.handover

/**
 * Invokes a labelled step's suspend action; the label is not used.
 */
internal suspend fun runPublicationStep(step: Pair<String, suspend () -> Unit>) {
    step.second.invoke()
}
