package com.selvero.xyxpos.core.data.order

import com.selvero.xyxpos.core.kds.KdsWorkResponsibility

/**
 * Maps the configured KDS responsibilities to goods process stages, in the order
 * GARNISH, COOKING, PASS. Without any further configured stage the goods are COMPLETED.
 */
object OrderInitialKdsProcessPolicy {
    /**
     * resolveNext and resolvePrevious compare OrderGoodsKdsProcess ordinals, so this list order
     * must match that enum's declaration order.
     */
    private val stages = listOf(
        KdsWorkResponsibility.GARNISH to OrderGoodsKdsProcess.WAIT_GARNISH,
        KdsWorkResponsibility.COOKING to OrderGoodsKdsProcess.WAIT_COOKING,
        KdsWorkResponsibility.PASS to OrderGoodsKdsProcess.WAIT_PASS,
    )

    fun resolve(responsibilities: Set<KdsWorkResponsibility>): OrderGoodsKdsProcess {
        return stages.firstNotNullOfOrNull { (responsibility, process) ->
            process.takeIf { responsibility in responsibilities }
        } ?: OrderGoodsKdsProcess.COMPLETED
    }

    fun resolveNext(
        currentProcess: OrderGoodsKdsProcess,
        responsibilities: Set<KdsWorkResponsibility>,
    ): OrderGoodsKdsProcess {
        // Unconfigured stages are skipped. For example, from WAIT_GARNISH with only PASS
        // configured the result is WAIT_PASS, and past the last configured stage it is COMPLETED.
        return stages.firstNotNullOfOrNull { (responsibility, process) ->
            process.takeIf { process.ordinal > currentProcess.ordinal && responsibility in responsibilities }
        } ?: OrderGoodsKdsProcess.COMPLETED
    }

    /**
     * Returns the latest configured stage before [currentProcess], or [currentProcess] itself
     * when there is none.
     */
    fun resolvePrevious(
        currentProcess: OrderGoodsKdsProcess,
        responsibilities: Set<KdsWorkResponsibility>,
    ): OrderGoodsKdsProcess {
        // lastOrNull picks the nearest earlier configured stage.
        return stages.lastOrNull { (responsibility, process) ->
            process.ordinal < currentProcess.ordinal && responsibility in responsibilities
        }?.second ?: currentProcess
    }
}
