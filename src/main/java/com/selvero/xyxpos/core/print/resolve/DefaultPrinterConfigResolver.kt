/*
 * Turns a print request into a sorted list of printer targets, each with a copy count.
 * resolveTargets first checks the rules for KDS requests and switches KDS order payloads to the
 * KDS_GOODS_LIST document type. It then walks the enabled devices, their bindings that match the
 * request's scene and KDS action, and the rules that resolveDocumentRules picks for the routed
 * document type. Targets left with zero copies are dropped, and the rest are sorted by rule
 * priority and then by device id.
 */
package com.selvero.xyxpos.core.print.resolve

import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterDocumentRule
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneBinding
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.request.KdsOrderPrintPayload
import com.selvero.xyxpos.core.print.request.PrintRequest

class DefaultPrinterConfigResolver : PrinterConfigResolver {

    override fun resolveTargets(
        request: PrintRequest,
        devices: List<PrinterDeviceConfig>,
    ): List<ResolvedPrinterTarget> {
        // KDS document types must carry a kdsPrintAction; require throws IllegalArgumentException
        // when it is missing.
        val kdsDocument = request.documentType in setOf(
            PrinterDocumentType.KDS_SINGLE_GOODS,
            PrinterDocumentType.KDS_GOODS_LIST,
        )
        require(!kdsDocument || request.kdsPrintAction != null) {
            "KDS完成单缺少动作 request=$request"
        }
        val kdsPayloadDocument = KdsOrderPrintPayload.isPayload(request.payload)
        // Because && binds tighter than ||, this reads as "no KDS payload, or a KITCHEN document
        // in the KITCHEN scene"; such payloads are then matched against KDS_GOODS_LIST rules
        // rather than KITCHEN rules.
        require(!kdsPayloadDocument ||
            request.documentType == PrinterDocumentType.KITCHEN &&
            request.sceneType == PrinterSceneType.KITCHEN) {
            "KDS订单票据路由无效 request=$request"
        }
        val routedDocumentType = if (kdsPayloadDocument) {
            PrinterDocumentType.KDS_GOODS_LIST
        } else {
            request.documentType
        }
        // Only the device's enabled flag is checked on this path. With no kdsPrintAction, every
        // binding of the scene matches; with one, the binding's kdsPrintActions must contain it.
        // Equal priorities are ordered by device id.
        return devices.asSequence()
            .filter { device -> device.enabled }
            .flatMap { device ->
                device.bindings.asSequence()
                    .filter { binding ->
                        binding.sceneType == request.sceneType &&
                            (request.kdsPrintAction == null ||
                                request.kdsPrintAction in binding.kdsPrintActions)
                    }
                    .flatMap { binding ->
                        resolveDocumentRules(binding, routedDocumentType).asSequence()
                            .mapNotNull { rule ->
                                val copies = (request.copiesOverride ?: rule.copies).coerceAtLeast(0)
                                // copiesOverride replaces the rule's copies and negatives clamp to
                                // 0. For example, an override of 3 on a one-copy rule gives 3, and
                                // an override of 0 drops every target.
                                if (copies == 0) null else ResolvedPrinterTarget(device, binding, rule, copies)
                            }
                    }
            }
            .sortedWith(compareBy<ResolvedPrinterTarget> { it.rule.priority }.thenBy { it.device.id })
            .toList()
    }

    /**
     * Returns the rules for the exact document type that have positive copies. The fallback to
     * CUSTOMER rules is reached only for CANCEL when the binding has no CANCEL rule at all.
     */
    private fun resolveDocumentRules(
        binding: PrinterSceneBinding,
        documentType: PrinterDocumentType,
    ): List<PrinterDocumentRule> {
        val exactRules = binding.rules.filter { rule -> rule.documentType == documentType }
        val hasExactRule = binding.rules.any { rule -> rule.documentType == documentType }
        // Both exact-rule checks agree. A CANCEL rule with copies 0 therefore yields an empty list
        // and suppresses cancel printing rather than falling back.
        if (exactRules.isNotEmpty() || hasExactRule || documentType != PrinterDocumentType.CANCEL) {
            return exactRules.filter { it.copies > 0 }
        }
        // 旧的取消单自动跟随客户联；显式配置的取消单始终由其规则独立控制。
        return binding.rules.filter { rule ->
            rule.documentType == PrinterDocumentType.CUSTOMER && rule.copies > 0
        }
    }
}
