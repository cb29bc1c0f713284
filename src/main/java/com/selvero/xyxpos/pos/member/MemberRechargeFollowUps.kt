/*
 * Runs the steps that follow a confirmed member recharge on a background scope: applying the
 * recharge locally, loading the posted amounts, passing them to a main-thread callback and
 * optionally printing. Each launch call starts one coroutine with a child watcher that cancels the
 * whole coroutine once the shop binding generation moves away from the token's. Every step also
 * rechecks the token before acting. runMemberRechargeFollowUps runs the local apply alongside the
 * read, publish and print chain, reports failures by stage name and lets cancellation pass
 * through.
 */
package com.selvero.xyxpos.pos.member

import android.content.Context
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.member.MemberRechargeLocalRepository
import com.selvero.xyxpos.core.data.member.MemberRechargePostedAmounts
import com.selvero.xyxpos.core.data.member.MemberRechargePostedAmountsRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.coroutineScope

/**
 * 充值已确认后的后置流程：入账、取得入账明细、回调和打印；店铺绑定变化时整体取消。
 */
object MemberRechargeFollowUps {
    /**
     * The SupervisorJob keeps one failing follow-up from cancelling other follow-ups launched on
     * this scope.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("MemberRechargeFollowUps")
    )

    fun launch(
        context: Context,
        completion: MemberRechargeCompletion,
        onPosted: (MemberRechargePostedAmounts) -> Unit
    ) {
        try {
            scope.launch {
                val token = completion.origin.token
                // The outer Job is captured so the watcher below can cancel the whole follow-up,
                // not only itself.
                val parentJob = checkNotNull(coroutineContext[Job])
                // 绑定代次一旦变化，取消整个后置任务
                val scopeBinding = launch {
                    // Suspends until a generation different from the token's is seen.
                    ShopDataScope.bindingGenerationState.first { generation -> generation != token.generation }
                    parentJob.cancel(
                        CancellationException("充值后置任务绑定失效 token=$token payment=${completion.payment}")
                    )
                }
                try {
                    // Checks both coroutine cancellation and the binding token, so a rebind
                    // between steps stops work even before the watcher's cancel lands.
                    fun validate() {
                        ensureActive()
                        ShopDataScope.requireUnchanged(token)
                    }

                    validate()
                    runMemberRechargeFollowUps(
                        {
                            validate()
                            MemberRechargeLocalRepository.applyConfirmedRecharge(
                                requireNotNull(completion.payment.id),
                                token,
                                completion.origin.database
                            )
                        },
                        {
                            validate()
                            val amounts = completion.payment.payNo
                                ?.takeIf { it.isNotBlank() }
                                ?.let { noNull ->
                                    MemberRechargePostedAmountsRepository.load(
                                        completion.origin.member.memberId,
                                        noNull,
                                        completion.origin.amount,
                                        token
                                    )
                                }
                            // Rechecks after the load so amounts fetched under an outdated binding
                            // are not returned.
                            validate()
                            // Null means payNo was null or blank, or the load found nothing;
                            // publish and print are then skipped.
                            if (amounts == null) {
                                CoreLogger.w("mMember", "充值已成功，入账明细本轮未取得 completion=$completion")
                            }
                            amounts
                        },
                        { posted ->
                            withContext(Dispatchers.Main.immediate) {
                                // The check runs on the main thread right before the callback, so
                                // onPosted is not invoked after a rebind.
                                validate()
                                onPosted(posted)
                            }
                        },
                        { posted ->
                            validate()
                            if (completion.origin.shouldPrint) {
                                submitMemberRechargePrint(context, completion, posted)
                            }
                        },
                        { stage, cause: Exception ->
                            CoreLogger.e("mMember", "充值已成功，后置步骤失败 step=$stage completion=$completion", cause)
                        }
                    )
                } catch (t: Throwable) {
                    // The watcher is a child that stays suspended on the flow; without cancelling
                    // it, the outer coroutine would never complete.
                    scopeBinding.cancel()
                    throw t
                }
                scopeBinding.cancel()
            }
        } catch (e: Exception) {
            // Only exceptions raised while starting the coroutine land here; failures inside it go
            // to the scope's handler.
            CoreLogger.e("mMember", "充值已成功，后置任务未启动 completion=$completion", e)
        }
    }
}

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
    // Runs concurrently with the second launch; coroutineScope returns only after both finish,
    // yielding the second launch's completed Job.
    launch {
        try {
            sync()
        } catch (error: CancellationException) {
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
        // Print still runs when publish failed, because each step has its own catch.
        try {
            print(amounts)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed("print", error)
        }
    }
}
