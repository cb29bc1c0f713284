/*
 * Describes one print job: which document and scene to print, the source record, an untyped
 * payload, and optional copy-count and KDS action overrides.
 */
package com.selvero.xyxpos.core.print.request

import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType

data class PrintRequest(
    val requestId: String,
    val documentType: PrinterDocumentType,
    val sceneType: PrinterSceneType,
    val sourceId: Long? = null,
    val payload: Any? = null,
    val copiesOverride: Int? = null,
    val kdsPrintAction: KdsPrintAction? = null,
)
