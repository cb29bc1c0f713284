/*
 * Runs each named publish step in list order through committedPublicationStep, re-checking the
 * scope just before it and reporting any error under that step's name.
 */
package com.selvero.xyxpos.core.data.reset

import com.selvero.xyxpos.core.data.order.committedPublicationStep

suspend fun publishCommittedResetSteps(
    steps: List<Pair<String, suspend () -> Unit>>,
    validateScope: () -> Unit,
    onFailure: (String, Exception) -> Unit,
) {
    for ((name, publish) in steps) {
        committedPublicationStep(
            { error -> onFailure(name, error) },
            {
                validateScope()
                publish()
            },
        )
    }
}
