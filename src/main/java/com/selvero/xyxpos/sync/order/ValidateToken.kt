/*
 * Gives the source's requireCurrent as a reusable no-argument check callback.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource

internal fun validateToken(source: BackendOrderRecoverySource): () -> Unit = source::requireCurrent
