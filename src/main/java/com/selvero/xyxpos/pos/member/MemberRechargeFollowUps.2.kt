package com.selvero.xyxpos.pos.member

import com.selvero.xyxpos.core.data.member.MemberRechargePostedAmounts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * 会员充值后的后续步骤：把本地同步与读取金额后的显示/打印拆成并行协程，
 * 各步骤的失败通过 failed 按阶段上报，不会中断其他步骤；取消照常向外抛出。
 */
suspend fun runMemberRechargeFollowUps(
    sync: suspend () -> Unit,
    readPosted: suspend () -> MemberRechargePostedAmounts?,
    publish: suspend (MemberRechargePostedAmounts) -> Unit,
    print: suspend (MemberRechargePostedAmounts) -> Unit,
    failed: (stage: String, error: Exception) -> Unit
): Job = coroutineScope {
    // coroutineScope returns only after both launches finish.
    launch {
        try {
            sync()
        } catch (error: CancellationException) {
            // CancellationException is an Exception, so it is rethrown before the general catch;
            // otherwise cancellation would be reported as a failure and swallowed.
            throw error
        } catch (error: Exception) {
            failed("projection", error)
        }
    }
    launch {
        val amounts = try {
            readPosted()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed("posted_amounts", error)
            null
        } ?: return@launch
        try {
            publish(amounts)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed("display", error)
        }
        // Printing still runs when display fails.
        try {
            print(amounts)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed("print", error)
        }
    }
}
