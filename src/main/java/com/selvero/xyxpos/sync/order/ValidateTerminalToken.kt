/*
 * Returns a callback that runs requireCurrent on the given source.
 */
package com.selvero.xyxpos.sync.order

import com.selvero.xyxpos.core.data.order.BackendOrderRecoverySource

internal fun validateTerminalToken(source: BackendOrderRecoverySource): () -> Unit = source::requireCurrent
