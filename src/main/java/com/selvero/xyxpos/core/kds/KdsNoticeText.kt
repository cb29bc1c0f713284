/*
 * Builds localized kitchen-display notice strings from a KdsNotice: stage names, spoken
 * announcement lines, process-transition sentences and dialog title and label resources. speech
 * first filters the notice through KdsNoticePolicy.select with the station settings and swaps both
 * table names for their spoken form. It then picks one string per action, sending ADVANCE and
 * ROLLBACK through transition, which uses KdsWorkScopePolicy to decide which side of the move this
 * station sees. stage names a process for every path, and its waiting flag chooses between the
 * waiting wording and the plain stage name.
 */
package com.selvero.xyxpos.core.kds

import android.content.Context
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.speech.SpeechOrderReference

object KdsNoticeText {
    /**
     * With waiting true this returns the waiting-for wording of the stage, otherwise the plain
     * stage name; COMPLETED has no stage text and throws IllegalStateException, so callers must
     * only pass it where it cannot reach here.
     */
    fun stage(context: Context, process: OrderGoodsKdsProcess, waiting: Boolean): String = context.getString(when (process) {
        OrderGoodsKdsProcess.WAIT_GARNISH -> if (waiting) R.string.core_kds_notice_wait_prep else R.string.core_kds_notice_prep
        OrderGoodsKdsProcess.WAIT_COOKING -> if (waiting) R.string.core_kds_notice_wait_cook else R.string.core_kds_notice_cook
        OrderGoodsKdsProcess.WAIT_PASS -> if (waiting) R.string.core_kds_notice_wait_pass else R.string.core_kds_notice_pass
        OrderGoodsKdsProcess.COMPLETED -> error("完成态不属于待处理提醒")
    })

    /**
     * 按本站设置筛选提醒，并把桌号换成播报用的读法后生成语音文案。
     */
    fun speech(context: Context, original: KdsNotice, settings: KdsStationSettings): List<String> {
        // A null from the policy means this station should not announce the notice, so nothing is
        // spoken.
        val notice = KdsNoticePolicy.select(original, settings) ?: return emptyList()
        // Only the two table names are replaced; every later branch reads spokenNotice, so all
        // spoken lines use the spoken table reading.
        val spokenNotice = notice.copy(
            tableName = SpeechOrderReference.spoken(notice.tableName),
            newTableName = SpeechOrderReference.spoken(notice.newTableName),
        )
        // Empty items yields no lines for every action, including ones like MOVE_TABLE or
        // REFUND_ORDER whose text does not read the items.
        if (spokenNotice.items.isEmpty()) return emptyList()

        fun text(resourceId: Int, vararg arguments: Any) = context.getString(resourceId, *arguments)
        // requireNotNull throws IllegalArgumentException when fromProcess is null; only the
        // ADVANCE and ROLLBACK branches call this, and every item's target shares the same source
        // stage.
        fun transition(process: OrderGoodsKdsProcess): String = this.transition(
            context = context,
            action = spokenNotice.action,
            tableName = spokenNotice.tableName,
            from = requireNotNull(spokenNotice.fromProcess),
            to = process,
            responsibilities = settings.workResponsibilities,
        )

        return when (spokenNotice.action) {
            // One line per distinct item process in first-seen order, e.g. items in WAIT_COOKING,
            // WAIT_COOKING, WAIT_PASS give two lines, each naming the stage in its waiting form.
            KdsNoticeAction.NEW_ORDER, KdsNoticeAction.ADD_DISH -> spokenNotice.items
                .map { it.process }
                .distinct()
                .map { process ->
                    val resource = if (spokenNotice.action == KdsNoticeAction.NEW_ORDER) {
                        R.string.core_kds_notice_new
                    } else {
                        R.string.core_kds_notice_add
                    }
                    text(resource, spokenNotice.tableName, stage(context, process, true))
                }
            // transition returns an empty string when neither stage is in this station's
            // responsibilities, so the resulting list can contain empty entries.
            KdsNoticeAction.ADVANCE -> spokenNotice.items
                .map { it.process }
                .distinct()
                .map(::transition)
            KdsNoticeAction.ROLLBACK -> spokenNotice.items
                .map { it.process }
                .distinct()
                .map(::transition)
            KdsNoticeAction.MOVE_TABLE -> listOf(text(R.string.core_speech_kds_change_table, spokenNotice.tableName, spokenNotice.newTableName))
            // Blank item names become the unnamed-item placeholder, and names are joined with the
            // default ", " separator of joinToString.
            KdsNoticeAction.REFUND_DISH -> listOf(
                text(
                    R.string.core_speech_kds_refund_dish,
                    spokenNotice.tableName,
                    spokenNotice.items.joinToString { it.name.ifBlank { context.getString(R.string.core_common_unnamed_item) } },
                )
            )
            KdsNoticeAction.REFUND_ORDER -> listOf(text(R.string.core_speech_kds_refund_order, spokenNotice.tableName))
            KdsNoticeAction.CANCEL_ORDER -> listOf(text(R.string.core_kds_notice_cancel, spokenNotice.tableName))
            KdsNoticeAction.URGE_ORDER -> listOf(text(R.string.core_speech_kds_urge_order, spokenNotice.tableName))
            KdsNoticeAction.URGE_DISH -> listOf(
                text(
                    R.string.core_speech_kds_urge_dish,
                    spokenNotice.tableName,
                    spokenNotice.items.joinToString { it.name.ifBlank { context.getString(R.string.core_common_unnamed_item) } },
                )
            )
            KdsNoticeAction.CHANGE_REMARK -> listOf(text(R.string.core_speech_kds_change_remark, spokenNotice.tableName))
            KdsNoticeAction.TIMEOUT_WARNING -> listOf(text(R.string.core_speech_kds_order_will_beyond, spokenNotice.tableName))
            KdsNoticeAction.TIMEOUT -> listOf(text(R.string.core_speech_kds_order_beyond, spokenNotice.tableName))
            KdsNoticeAction.TIMEOUT_SERIOUS -> listOf(text(R.string.core_speech_kds_order_beyond_lot, spokenNotice.tableName))
        }
    }

    /** 生成工序流转的提醒文案；前后工序都不在本站职责内时返回空串。 */
    fun transition(context: Context, action: KdsNoticeAction, tableName: String, from: OrderGoodsKdsProcess, to: OrderGoodsKdsProcess, responsibilities: Set<KdsWorkResponsibility>): String {
        // A blank table name is shown as "--" rather than leaving a gap in the sentence.
        val table = tableName.ifBlank { "--" }
        val fromVisible = KdsWorkScopePolicy.includes(from, responsibilities)
        val toVisible = KdsWorkScopePolicy.includes(to, responsibilities)
        if (!fromVisible && !toVisible) return ""
        // Actions other than ADVANCE and ROLLBACK throw IllegalStateException here.
        return when (action) {
            // Completion is checked first, so reaching COMPLETED always reports the finished
            // source stage whichever side is visible; otherwise both visible gives from-to
            // wording, only the source gives stage done, and only the target gives stage arrived.
            KdsNoticeAction.ADVANCE -> when {
                to == OrderGoodsKdsProcess.COMPLETED -> context.getString(R.string.core_kds_notice_completed, table, stage(context, from, false))
                fromVisible && toVisible -> context.getString(R.string.core_kds_notice_advance, table, stage(context, from, false), stage(context, to, true))
                fromVisible -> context.getString(R.string.core_kds_notice_stage_done, table, stage(context, from, false))
                else -> context.getString(R.string.core_kds_notice_stage_arrived, table, stage(context, to, true))
            }
            // If the rollback target is in scope the station hears that work returned to that
            // stage; otherwise it hears that work left the source stage.
            KdsNoticeAction.ROLLBACK -> when {
                toVisible -> context.getString(R.string.core_kds_notice_rollback, table, stage(context, to, true))
                else -> context.getString(R.string.core_kds_notice_stage_left, table, stage(context, from, true))
            }
            else -> error("只有工序变更使用流转文案")
        }
    }

    /**
     * Only move, refund, cancel and urge actions have a dialog title, with both urge actions
     * sharing one; any other action throws IllegalStateException.
     */
    fun titleResource(action: KdsNoticeAction): Int = when (action) {
        KdsNoticeAction.MOVE_TABLE -> R.string.core_kds_notice_move_title
        KdsNoticeAction.REFUND_DISH -> R.string.core_kds_notice_refund_dish_title
        KdsNoticeAction.REFUND_ORDER -> R.string.core_kds_notice_refund_order_title
        KdsNoticeAction.CANCEL_ORDER -> R.string.core_kds_notice_cancel_title
        KdsNoticeAction.URGE_ORDER, KdsNoticeAction.URGE_DISH -> R.string.core_kds_notice_urge_title
        else -> error("入厨工序提醒只播报，不自动打开变更弹框")
    }

    /**
     * Covers the same action set as titleResource, with both urge actions using the common rush
     * label; other actions throw.
     */
    fun labelResource(action: KdsNoticeAction): Int = when (action) {
        KdsNoticeAction.MOVE_TABLE -> R.string.core_kds_notice_move_label
        KdsNoticeAction.REFUND_DISH -> R.string.core_kds_notice_refund_dish_label
        KdsNoticeAction.REFUND_ORDER -> R.string.core_kds_notice_refund_order_label
        KdsNoticeAction.CANCEL_ORDER -> R.string.core_kds_notice_cancel_label
        KdsNoticeAction.URGE_ORDER, KdsNoticeAction.URGE_DISH -> R.string.core_common_rush
        else -> error("工序入厨不使用变更弹框")
    }
}
