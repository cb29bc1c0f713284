/*
 * Queues spoken prompts (plain text, order and payment events, kitchen notices, pickup and
 * dining-queue calls) and plays them one request at a time, trying Azure cloud synthesis first and
 * system TTS as the offline path. Each request captures the shop scope token, device purpose and
 * playback generation when it is built. The queue worker and currentText check those again just
 * before and during playback, so stale requests are dropped. The Azure config and synthesizer live
 * under `lock`: updateLanguageNow builds them, speakAzure uses them, and a synthesis abandoned
 * without a result is parked in retiringSynthesis until its native futures finish. stop and
 * release bump the generation first, which makes every queued or in-flight request non-current.
 */
package com.selvero.xyxpos.core.speech

import android.content.Context
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.coroutine.CoreCoroutineFailures
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.order.BusinessMessageType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.device.CoreDevicePurposeLifecycle
import com.selvero.xyxpos.core.device.CoreDevicePurposeSnapshot
import com.selvero.xyxpos.core.kds.KdsNotice
import com.selvero.xyxpos.core.kds.KdsNoticeAction
import com.selvero.xyxpos.core.kds.KdsNoticePolicy
import com.selvero.xyxpos.core.kds.KdsNoticeText
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreInternetValidation
import com.microsoft.cognitiveservices.speech.PropertyId
import com.microsoft.cognitiveservices.speech.ResultReason
import com.microsoft.cognitiveservices.speech.SpeechConfig
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer
import com.microsoft.cognitiveservices.speech.audio.AudioConfig
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 语音播报管理器（Azure Neural 云合成 + 系统 TTS 兜底）。
 *
 * 播报一律通过串行队列执行，不会并发执行多条语音。
 * Azure 原生任务未结束前保留原引擎；只有任务结束后才释放原生 config/synthesizer。
 */
object AruzeSpeechManager {

    private const val TAG = "AruzeSpeech"
    private const val SUBSCRIPTION_KEY = "YOUR_AZURE_SPEECH_KEY"
    private const val SPEECH_REGION = "eastasia"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the IO dispatcher suits
     * speakAzure, which blocks its thread on futures while holding `lock`.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoreCoroutineFailures.handler("AruzeSpeechManager"))
    @Volatile
    private var appContext: Context? = null
    @Volatile
    internal var initialized = false
    @Volatile
    private var deviceTypeProvider: () -> String? = { null }

    /**
     * Guards speechSynthesizer, speechConfig, retiringSynthesis and audioConfig; speakAzure holds
     * it for the whole synthesis wait, so updateLanguageNow and release queue up behind a running
     * Azure playback.
     */
    internal val lock = Any()
    private var speechSynthesizer: SpeechSynthesizer? = null
    private var speechConfig: SpeechConfig? = null
    /**
     * A synthesis that was left before its result arrived. While its result or stop future is
     * unfinished, releaseSynthesizerLocked returns false and no new engine is built.
     */
    private var retiringSynthesis: PendingSynthesis? = null
    // 同一个设备输出对象供所有语言合成复用，只在 release 时关闭。
    private var audioConfig: AudioConfig? = null
    internal val systemTts = SystemTtsSpeechPlayer()
    /**
     * Each SpeechRequest copies this value when constructed; stop and release increment it.
     * Example: a request captured 3, stop makes it 4, so currentText returns null for that request
     * from then on.
     */
    private val playbackGeneration = AtomicLong()

    /**
     * Default arguments are evaluated at construction, so purpose and generation reflect the
     * moment of enqueueing. When kdsNotice is set, its speech is rendered again at playback
     * instead of using texts. pickupCanStart and screenCurrent are callbacks that are re-invoked
     * at playback time.
     */
    internal data class SpeechRequest(
        val texts: List<String>,
        val shopToken: ShopDataScopeToken?,
        val promptType: SpeechPromptType,
        val purpose: CoreDevicePurposeSnapshot? = CoreDevicePurposeLifecycle.current(),
        val kdsNotice: KdsNotice? = null,
        val generation: Long = playbackGeneration.get(),
        val screenLanguage: AppLanguage? = null,
        val pickupCanStart: (() -> Boolean)? = null,
        val screenCurrent: (() -> Boolean)? = null,
    ) {
        // Only used in log lines; playback iterates texts one by one.
        val text: String get() = texts.joinToString("\n")
    }

    /**
     * The gates below run once per request before any text plays; per-text currency is then
     * rechecked through currentText. Failures other than cancellation are logged and swallowed
     * here.
     */
    internal val playbackQueue = SerialSpeechQueue<SpeechRequest>(scope) { request ->
        try {
            // 播放出队前再次比较店铺与页面作用域；旧店铺请求即使仍在队列中也不能播报。
            if (request.shopToken != ShopDataScope.captureTokenOrNull()) {
                CoreLogger.i(TAG, "speech discarded after shop change text=${request.text} shopId=${request.shopToken?.shopId} bindingGeneration=${request.shopToken?.generation}")
                return@SerialSpeechQueue
            }
            // A null purpose means the request is not bound to a device purpose.
            if (request.purpose != null && !request.purpose.isCurrent) {
                CoreLogger.i(TAG, "speech discarded after purpose change original=${request.purpose} text=${request.text}")
                return@SerialSpeechQueue
            }
            if (request.screenCurrent?.invoke() == false) {
                CoreLogger.i(TAG, "screen speech no longer current type=${request.promptType} text=${request.text}")
                return@SerialSpeechQueue
            }
            // Checked only here, not in currentText, so once a pickup request passes this gate its
            // repetitions keep playing unless another currency check fails.
            if (request.pickupCanStart?.invoke() == false) {
                CoreLogger.i(TAG, "pickup speech expired before playback text=${request.text}")
                return@SerialSpeechQueue
            }
            if (!promptEnabled(request.promptType)) {
                CoreLogger.i(TAG, "speech discarded because voice prompt is disabled type=${request.promptType} deviceType=${deviceTypeProvider()} text=${request.text}")
                return@SerialSpeechQueue
            }
            // KDS notices are rendered from the station settings read now, so settings changed
            // after enqueueing apply. requireNotNull throws after release, which lands in the
            // catch below.
            val playableTexts = request.kdsNotice?.let { notice ->
                KdsNoticeText.speech(requireNotNull(appContext), notice, KdsStationSettingsStore.read(requireNotNull(appContext)))
            } ?: request.texts
            for (text in playableTexts) {
                // appContext is null after release, which ends the loop for the remaining texts.
                val context = appContext ?: break
                // Null means the request went stale; skip this text and let each later text run
                // the same check.
                val txt = currentText(request, text, context) ?: continue
                val language = request.screenLanguage ?: LanguageManager.getCurrentLanguage(context)
                val connectivity = CoreConnectivityMonitor.state.value
                // An unknown connection state (null) still counts as usable; only an explicit
                // disconnect or UNAVAILABLE internet validation keeps the cloud path from being
                // attempted.
                val canUseCloud = connectivity.connected != false && connectivity.internetValidation != CoreInternetValidation.UNAVAILABLE
                // speakAzure returns true when Azure completed or audio had already started. Each
                // isCurrent lambda compares a freshly computed currentText with txt, so a change
                // in generation, shop, purpose, screen, prompt settings or rendered KDS text stops
                // the playback from counting as current.
                SpeechFallbackPlayer.play(
                    text = txt,
                    attemptCloud = canUseCloud,
                    isCurrent = { currentText(request, text, context) == txt },
                    cloud = { speakAzure(txt, request.screenLanguage) { currentText(request, text, context) == txt } },
                    offline = { systemTts.speak(context, txt, language) { currentText(request, text, context) == txt } },
                )
            }
        } catch (error: Throwable) {
            // Cancellation must propagate so the coroutine actually stops instead of being logged
            // as a synthesis error.
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "speech synthesize failed text=${request.text}", error)
        }
    }

    /**
     * Returns the text to speak right now, or null when the request is stale. For a KDS notice,
     * the `text` argument is ignored and the notice is re-rendered. singleOrNull yields a value
     * only when the rendering has exactly one line; two lines give null and the text is skipped.
     */
    internal fun currentText(request: SpeechRequest, text: String, context: Context): String? {
        if (!initialized ||
            request.generation != playbackGeneration.get() ||
            request.shopToken != ShopDataScope.captureTokenOrNull() ||
            (request.purpose?.isCurrent == false) ||
            request.screenCurrent?.invoke() == false ||
            !promptEnabled(request.promptType)
        ) return null
        val notice = request.kdsNotice
        return if (notice == null) text else KdsNoticeText.speech(context, notice, KdsStationSettingsStore.read(context)).singleOrNull()
    }

    /** 业务层注册设备类型的取值逻辑。 */
    fun registerDeviceTypeProvider(provider: () -> String?) {
        deviceTypeProvider = provider
    }

    /**
     * 只保存 Application 上下文，不创建 Azure 或系统 TTS。
     */
    fun prepare(context: Context) {
        // Keeping only the application context avoids retaining an Activity that may be passed in.
        appContext = context.applicationContext
    }

    /**
     * 标记已初始化，并在后台按当前语言准备 Azure 合成器。
     */
    fun init(context: Context) {
        prepare(context)
        initialized = true
        // The language refresh runs on the scope, so init returns without waiting for Azure setup.
        scope.launch { refreshLanguageAfterInit(context) }
    }

    /**
     * 停止当前播报，并按上下文的当前语言重建合成器。
     */
    fun updateLanguage(context: Context? = appContext) {
        // Does nothing when neither an argument nor a prepared appContext is available.
        updateLanguage(LanguageManager.getCurrentLanguage(context ?: return))
    }

    fun updateLanguage(language: AppLanguage) {
        // Stopping first empties the queue and makes any in-flight playback non-current, so
        // speakAzure leaves its wait loop and releases `lock` for the rebuild.
        stop()
        scope.launch { updateLanguageNow(language) }
    }

    /**
     * canInitialize defaults to the device-type check; speakAzure passes its own isCurrent so
     * screens on devices without general speech can still build an engine.
     */
    internal fun updateLanguageNow(language: AppLanguage, canInitialize: () -> Boolean = ::deviceSpeechEnabled) {
        synchronized(lock) {
            if (!initialized || !canInitialize()) return
            // When an old native task is still running, the old engine is kept and nothing is
            // rebuilt; the next speakAzure retries the release through ensureSynthesizer.
            if (!releaseSynthesizerLocked()) return
            try {
                val newConfig = SpeechConfig.fromSubscription(SUBSCRIPTION_KEY, SPEECH_REGION)
                newConfig.setProperty(PropertyId.SpeechServiceResponse_RequestSentenceBoundary, "true")
                newConfig.speechSynthesisVoiceName = toAzureVoiceName(language)

                // One speaker output is created once and reused across all rebuilt synthesizers.
                val deviceOutput = audioConfig ?: AudioConfig.fromDefaultSpeakerOutput().also { audioConfig = it }
                speechConfig = newConfig
                val newSynthesizer = SpeechSynthesizer(newConfig, deviceOutput)

                // 收到非空音频数据即视为已开始出声；事件对象用完即关闭。
                newSynthesizer.Synthesizing.addEventListener { _, event ->
                    try {
                        event.use { it.result.audioData.isNotEmpty()?.let { hasData -> if (hasData) synthesisAudioStarted?.set(true) } }
                    } catch (error: Throwable) {
                        if (error is CancellationException) throw error
                        CoreLogger.e(TAG, "speech audio event handling or release failed", error)
                    }
                }
                speechSynthesizer = newSynthesizer
                CoreLogger.i(TAG, "speech init success voice=${toAzureVoiceName(language)}")
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "speech init failed", error)
            }
        }
    }

    /** 统一处理所有播报事件 */
    fun dispatch(event: AruzeSpeechEvent) {
        when (event) {
            is AruzeOrderSpeechEvent -> speakOrderEvent(event)
            is AruzePaySpeechEvent -> speakPayEvent(event)
            is AruzeTextSpeechEvent -> speakText(event.text)
        }
    }

    /**
     * 直接播报纯文本。
     */
    fun speakText(text: String) = enqueueText(text, SpeechPromptType.MANUAL)

    /**
     * Kiosk 页面不会在播报时读取全局语言；页面进入时必须传入自己的固定语言和作用域令牌。
     */
    fun speakDiningQueue(
        text: String,
        language: AppLanguage,
        token: ShopDataScopeToken,
        current: () -> Boolean = { true },
    ): Unit {
        val promptType = SpeechPromptType.DINING_QUEUE
        // The same scope, prompt and currency checks run again at playback, so passing here does
        // not guarantee the text is spoken.
        if (text.isBlank() || ShopDataScope.captureTokenOrNull() != token || !promptEnabled(promptType) || !current()) return
        val context = appContext ?: return
        // Lazily initialises when a kiosk screen speaks before the app has called init.
        if (!initialized) init(context)
        playbackQueue.enqueue(SpeechRequest(listOf(text), token, promptType, screenLanguage = language, screenCurrent = current))
    }

    fun speakPickup(
        text: String,
        language: AppLanguage,
        token: ShopDataScopeToken,
        times: Int,
        canStart: () -> Boolean,
        current: () -> Boolean,
    ) {
        // Clamps the repeat count, for example 15 becomes 10 and -2 becomes 0, which returns
        // without enqueueing.
        val count = times.coerceIn(0, 10)
        if (count == 0 || !canStart() || !current() || !promptEnabled(SpeechPromptType.PICKUP)) return
        val context = appContext ?: return
        if (!initialized) init(context)
        playbackQueue.enqueue(SpeechRequest(List(count) { text }, token, SpeechPromptType.PICKUP, screenLanguage = language, pickupCanStart = canStart, screenCurrent = current))
    }

    private fun enqueueText(
        text: String,
        promptType: SpeechPromptType,
        shopToken: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull(),
    ) {
        // Trimmed text is what is queued and logged; text that is blank after trimming is dropped.
        val current = text.trim()
        if (current.isBlank()) return
        // Checked separately from promptEnabled only so the device type can be logged when speech
        // is ignored.
        if (!deviceSpeechEnabled()) {
            CoreLogger.i(TAG, "speech ignored for device type=${deviceTypeProvider()} text=$current")
            return
        }
        if (!promptEnabled(promptType)) return
        playbackQueue.enqueue(SpeechRequest(listOf(current), shopToken, promptType))
        CoreLogger.i(TAG, "speech queued initialized=$initialized text=$current")
    }

    /**
     * 将各模块回传的业务消息统一转换为语音播报。
     * @param type 后端业务消息类型
     * @param body 消息正文
     * @param orderId 订单 ID
     * @param tableId 桌台 ID
     */
    fun speakBusinessMessage(
        type: BusinessMessageType,
        body: String = "",
        orderId: Long? = null,
        tableId: Long? = null,
        businessKey: String? = null,
    ) {
        CoreLogger.i(TAG, "speech business event type=$type orderId=$orderId tableId=$tableId businessKey=$businessKey body=$body")
        // The log is written even when the resolver returns null and nothing is spoken.
        BusinessMessageSpeechResolver.resolve(
            type = type,
            body = body,
            orderId = orderId,
            tableId = tableId,
        )?.let(::dispatch)
    }

    fun speakKdsNotice(
        notice: KdsNotice,
        shopToken: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull(),
        purpose: CoreDevicePurposeSnapshot? = CoreDevicePurposeLifecycle.capture(BackendDeviceType.KDS),
    ) {
        // The token must exist, belong to the notice's shop and still be current, and the KDS
        // purpose must be current; a null purpose rejects the notice.
        if (shopToken == null || shopToken.shopId != notice.shopId || shopToken != ShopDataScope.captureTokenOrNull() || purpose?.isCurrent != true) return
        // Throws when called before prepare or after release.
        val context = requireNotNull(appContext)
        val settings = KdsStationSettingsStore.read(context)
        val selected = KdsNoticePolicy.select(notice, settings) ?: return
        // For these actions, items are split by process, so items in processes A, A and B become
        // two requests. Every other action speaks all selected items as one request.
        val groups = if (selected.action in setOf(KdsNoticeAction.NEW_ORDER, KdsNoticeAction.ADD_DISH, KdsNoticeAction.ADVANCE, KdsNoticeAction.ROLLBACK)) {
            selected.items.groupBy { it.process }.values
        } else listOf(selected.items)
        groups.forEach { items ->
            val group = selected.copy(items = items)
            val speech = KdsNoticeText.speech(context, group, settings)
            if (speech.isNotEmpty()) {
                // Passing the group as kdsNotice makes the worker re-render its text from the
                // settings in force at playback.
                playbackQueue.enqueue(SpeechRequest(speech, shopToken, SpeechPromptType.KITCHEN, purpose, group))
            }
        }
    }

    /**
     * 将订单动作回调或聚合后的订单事件转换为播报文本。
     */
    fun speakOrderEvent(
        event: AruzeOrderSpeechEvent,
        shopToken: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull(),
    ) {
        val promptType = when (event.event) {
            AruzeSpeechOrderEvent.APPROVE_NEW_ORDER,
            AruzeSpeechOrderEvent.APPROVE_ADD_DISH -> SpeechPromptType.ORDER_RECEPTION
            AruzeSpeechOrderEvent.CHANGE_REMARK -> SpeechPromptType.BUSINESS
        }
        if (!promptEnabled(promptType)) {
            CoreLogger.i(TAG, "speech order event disabled event=$event")
            return
        }
        // 语音优先用 App 内展示的桌台名，没有桌台名时再退回订单号。
        val tableName = if (event.tableName.isNullOrBlank()) event.orderId?.toString().orEmpty() else event.tableName
        val reference = SpeechOrderReference.spoken(tableName)
        val message = when (event.event) {
            AruzeSpeechOrderEvent.APPROVE_NEW_ORDER -> string(R.string.core_speech_approve_new_order)
            AruzeSpeechOrderEvent.APPROVE_ADD_DISH -> string(R.string.core_speech_approve_add_order)
            AruzeSpeechOrderEvent.CHANGE_REMARK -> string(R.string.core_speech_kds_change_remark, reference)
        }
        enqueueText(message, promptType, shopToken)
    }

    /**
     * 将支付/退款回调字段转换为播报文本。
     */
    fun speakPayEvent(
        event: AruzePaySpeechEvent,
        shopToken: ShopDataScopeToken? = ShopDataScope.captureTokenOrNull(),
    ) {
        val tableName = if (event.tableName.isNullOrBlank()) event.orderId?.toString().orEmpty() else event.tableName
        val reference = SpeechOrderReference.spoken(tableName)
        val message = when (event.event) {
            AruzeSpeechPayEvent.PAY_SUCCESS -> string(R.string.core_speech_pay_success, reference, event.payType, event.payAmountText)
            AruzeSpeechPayEvent.PAY_FAILED -> string(R.string.core_speech_pay_failed, reference, event.payType)
            AruzeSpeechPayEvent.PAY_CANCEL -> string(R.string.core_speech_pay_cancel, reference, event.payType)
            AruzeSpeechPayEvent.REFUND_SUCCESS -> string(R.string.core_speech_refund_success, reference, event.payType)
            AruzeSpeechPayEvent.REFUND_FAILED -> string(R.string.core_speech_refund_failed, reference, event.payType)
        }
        // Payment events use MANUAL, which promptEnabled accepts on cashier, KDS and self-service
        // devices without reading any voice setting.
        enqueueText(message, SpeechPromptType.MANUAL, shopToken)
    }

    /**
     * 立即停止当前播报，同时清空待播放队列。
     */
    fun stop() {
        // Incrementing before clearing means a request the worker has already taken also fails its
        // next currency check.
        playbackGeneration.incrementAndGet()
        playbackQueue.clear()
        systemTts.stop()
    }

    /**
     * 停止队列并释放系统 TTS 与 Azure 资源。
     */
    fun release() {
        playbackGeneration.incrementAndGet()
        playbackQueue.stop()
        systemTts.release()
        synchronized(lock) {
            // The speaker output is closed only when the engine could be released; with a native
            // task still running both are kept, while initialized and appContext are cleared
            // regardless.
            if (releaseSynthesizerLocked()) {
                audioConfig?.close()
                audioConfig = null
            }
            initialized = false
            appContext = null
        }
    }

    /**
     * Runs with `lock` already held by speakAzure; the nested synchronized in updateLanguageNow
     * re-enters the same monitor.
     */
    private fun ensureSynthesizer() {
        if (retiringSynthesis != null && !releaseSynthesizerLocked()) return
        if (speechSynthesizer != null) return

        val context = appContext ?: return
        updateLanguageNow(LanguageManager.getCurrentLanguage(context))
    }

    @Volatile
    private var synthesisAudioStarted: AtomicBoolean? = null

    /**
     * Returns true when sound was produced, either as a completed result or as audio that had
     * already started. false means nothing was heard. Blocks the caller for the whole synthesis
     * while holding `lock`.
     */
    internal fun speakAzure(text: String, screenLanguage: AppLanguage? = null, isCurrent: () -> Boolean): Boolean {
        synchronized(lock) {
            if (!isCurrent()) return false
            ensureSynthesizer()
            // The previous native task is still running, so no second synthesis is started on this
            // engine.
            if (retiringSynthesis != null) return false

            // 尚无合成器时按屏幕语言创建。
            if (speechSynthesizer == null && screenLanguage != null) updateLanguageNow(screenLanguage, isCurrent)
            val synthesizer = speechSynthesizer ?: return false
            val audioStarted = AtomicBoolean().also { synthesisAudioStarted = it }
            // 未拿到合成结果前离开时，需要凭 future 提交停止并退役当前引擎。
            var resultFuture: Future<SpeechSynthesisResult>? = null
            var completed = false
            return try {
                val startedAt = System.nanoTime()
                CoreLogger.i(TAG, "speech cloud submit start screenLanguage=$screenLanguage text=$text")
                // The SSML branch selects the voice for the screen language whatever voice the
                // engine was built with; plain text uses the engine's configured voice.
                resultFuture = if (screenLanguage != null) {
                    val voiceName = toAzureVoiceName(screenLanguage)
                    // 动态文本必须转义，避免破坏 SSML 标签。
                    val escapedText = text
                        .replace("&", "&amp;")
                        .replace("<", "&lt;")
                        .replace(">", "&gt;")
                    synthesizer.SpeakSsmlAsync(
                        "<speak xmlns=\"http://www.w3.org/2001/10/synthesis\" version=\"1.0\" xml:lang=\"${voiceName.substringBeforeLast('-')}\"><voice name=\"$voiceName\">$escapedText</voice></speak>",
                    )
                } else {
                    synthesizer.SpeakTextAsync(text)
                }
                CoreLogger.i(TAG, "speech cloud submit returned elapsedMillis=${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)} screenLanguage=$screenLanguage text=$text")
                val waitStartedAt = System.nanoTime()
                // Polling in 100 ms slices lets isCurrent be re-evaluated; once it turns false the
                // loop exits with false and the finally block retires the engine.
                while (isCurrent()) {
                    try {
                        val result = resultFuture.get(100, TimeUnit.MILLISECONDS)
                        completed = true
                        // A cancelled result still counts as success when audio had already begun,
                        // so that no fallback is played over it.
                        return handleSynthesisResult(result, text) || audioStarted.get()
                    } catch (timeout: TimeoutException) {
                        val elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - waitStartedAt)
                        // 合成开始后给足播放时长；未开始才按短超时兜底切本地。
                        if ((audioStarted.get() && elapsedMillis < 120_000) ||
                            (!audioStarted.get() && elapsedMillis < 5_000)
                        ) continue
                        CoreLogger.w(TAG, "speech cloud wait expired audioStarted=${audioStarted.get()} elapsedMillis=$elapsedMillis text=$text")
                        // Leaving without a result keeps completed false, so the finally block
                        // stops and retires this engine.
                        return audioStarted.get()
                    }
                }
                false
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                CoreLogger.e(TAG, "speech cloud synthesis failed audioStarted=${audioStarted.get()} text=$text", error)
                // 已出声后不能再播兜底；未出声失败才交给编排器切系统 TTS。
                audioStarted.get()
            } finally {
                synthesisAudioStarted = null
                // Runs on timeout, exception or loss of currency. The synthesizer cannot be reused
                // while its task may still be running.
                if (!completed) retireSynthesis(synthesizer, resultFuture, text)
            }
        }
    }

    /**
     * Records the pending task, asks Azure to stop, and waits up to 2 s before trying to release.
     * If the futures are still not done, the engine and retiringSynthesis stay in place for a
     * later retry.
     */
    private fun retireSynthesis(synthesizer: SpeechSynthesizer, result: Future<SpeechSynthesisResult>?, text: String) {
        val pending = PendingSynthesis(result, text).also { retiringSynthesis = it }
        runCatching {
            val startedAt = System.nanoTime()
            CoreLogger.i(TAG, "speech cloud stop submit start text=$text")
            pending.stop = synthesizer.StopSpeakingAsync()
            CoreLogger.i(TAG, "speech cloud stop submit returned elapsedMillis=${TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startedAt)} text=$text")
            // A timeout here is caught by runCatching and logged; the release below then decides
            // whether the engine can go.
            pending.stop?.get(2, TimeUnit.SECONDS)
        }.onFailure { error ->
            if (error is CancellationException) throw error
            CoreLogger.e(TAG, "speech cloud stop failed text=$text", error)
        }
        releaseSynthesizerLocked()
    }

    private fun handleSynthesisResult(result: SpeechSynthesisResult?, text: String): Boolean {
        if (result == null) {
            CoreLogger.w(TAG, "speech synthesize skipped because synthesizer is null text=$text")
            return false
        }
        // 结果对象读取完毕后即关闭。
        return result.use { synthesisResult ->
            when (synthesisResult.reason) {
                ResultReason.SynthesizingAudioCompleted -> {
                    CoreLogger.i(TAG, "speech synthesize success text=$text")
                }

                ResultReason.Canceled -> {
                    val details = SpeechSynthesisCancellationDetails.fromResult(synthesisResult)
                    CoreLogger.w(
                        TAG,
                        "speech synthesize canceled reason=${details.reason} errorCode=${details.errorCode} errorDetails=${details.errorDetails} text=$text",
                    )
                }

                else -> {
                    CoreLogger.w(TAG, "speech synthesize result=${synthesisResult.reason}")
                }
            }
            // Only a completed synthesis counts as success; cancellations and any other reason
            // return false.
            synthesisResult.reason == ResultReason.SynthesizingAudioCompleted
        }
    }

    /**
     * When a retired task exists and both its futures are done, its result is closed and any stop
     * failure is logged before the engine is released. While either future is still running, this
     * returns false and closes nothing. Returns true once synthesizer and config are closed and
     * cleared.
     */
    private fun releaseSynthesizerLocked(): Boolean {
        retiringSynthesis?.let { pending ->
            if ((pending.result == null || pending.result.isDone) && (pending.stop?.isDone ?: true)) {
                runCatching { pending.result?.get() }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        CoreLogger.e(TAG, "speech retired synthesis ended with failure text=${pending.text}", error)
                    }
                    .getOrNull()?.close()
                runCatching { pending.stop?.get() }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        CoreLogger.e(TAG, "speech retired stop ended with failure text=${pending.text}", error)
                    }
                    .getOrNull()
            } else {
                CoreLogger.w(TAG, "speech native task still running; retain original engine text=${pending.text}")
                return false
            }
        }
        speechSynthesizer?.close()
        speechSynthesizer = null
        speechConfig?.close()
        speechConfig = null
        retiringSynthesis = null
        return true
    }

    /**
     * stop is mutable because the object is stored in retiringSynthesis before StopSpeakingAsync
     * is submitted.
     */
    private class PendingSynthesis(
        val result: Future<SpeechSynthesisResult>?,
        val text: String,
        var stop: Future<*>? = null,
    )

    /**
     * Returns an empty string without a context; enqueueText then drops it as blank.
     */
    private fun string(resId: Int, vararg args: Any?): String {
        val context = appContext ?: return ""
        return if (args.isEmpty()) context.getString(resId) else context.getString(resId, *args)
    }

    /**
     * PICKUP depends only on device type, so an AD device can speak pickup calls although
     * deviceSpeechEnabled rejects it. Examples: ORDER_RECEPTION on a KDS returns false, KITCHEN on
     * a KDS follows the station's voicePromptEnabled, and BUSINESS on SELF_SERVICE returns true.
     * Without a context, any type that passes the device checks returns true.
     */
    private fun promptEnabled(promptType: SpeechPromptType): Boolean {
        val deviceType = BackendDeviceType.fromValue(deviceTypeProvider())
        // 取餐号播报只按设备类型判断。
        if (promptType == SpeechPromptType.PICKUP) {
            return deviceType in setOf(BackendDeviceType.CASHIER, BackendDeviceType.KDS, BackendDeviceType.AD)
        }
        // 扫码叫号等 Kiosk 业务语音不受普通前台语音开关控制，设备类型仍是第一道边界。
        if (promptType == SpeechPromptType.DINING_QUEUE) return deviceType == BackendDeviceType.AD || deviceType == BackendDeviceType.DINING_QUEUE || deviceSpeechEnabled(deviceType)
        if (!deviceSpeechEnabled(deviceType)) return false
        when (promptType) {
            SpeechPromptType.BUSINESS -> Unit
            SpeechPromptType.KITCHEN -> if (deviceType != BackendDeviceType.KDS) return false
            SpeechPromptType.ORDER_RECEPTION -> if (deviceType != BackendDeviceType.CASHIER) return false
            SpeechPromptType.MANUAL -> return true
            // These types returned earlier; the branch only makes the when cover every prompt
            // type.
            SpeechPromptType.PICKUP, SpeechPromptType.DINING_QUEUE -> Unit
        }
        val context = appContext ?: return true
        return when (deviceType) {
            BackendDeviceType.CASHIER -> promptType != SpeechPromptType.ORDER_RECEPTION || OrderReceptionVoiceStore.read(context)
            BackendDeviceType.KDS -> KdsStationSettingsStore.read(context).voicePromptEnabled
            BackendDeviceType.SELF_SERVICE -> true
            else -> false
        }
    }

    private fun deviceSpeechEnabled(
        deviceType: BackendDeviceType? = BackendDeviceType.fromValue(deviceTypeProvider()),
    ): Boolean = when (deviceType) {
        // Only cashier, KDS and self-service devices have general speech; an unknown type (null)
        // is treated as having none.
        null, BackendDeviceType.SERVER, BackendDeviceType.AD, BackendDeviceType.DINING_QUEUE -> false
        BackendDeviceType.CASHIER,
        BackendDeviceType.KDS,
        BackendDeviceType.SELF_SERVICE -> true
    }

    /**
     * 将 App 语言映射为 Azure 神经语音名称。
     */
    private fun toAzureVoiceName(language: AppLanguage): String {
        // FOLLOW_SYSTEM maps to the English voice instead of resolving the system locale.
        return when (language) {
            AppLanguage.SIMPLIFIED_CHINESE -> "zh-CN-XiaoxiaoNeural"
            AppLanguage.INDONESIAN -> "id-ID-GadisNeural"
            AppLanguage.RUSSIAN -> "ru-RU-SvetlanaNeural"
            AppLanguage.FRENCH -> "fr-FR-DeniseNeural"
            AppLanguage.SPANISH -> "es-ES-ElviraNeural"
            AppLanguage.THAI -> "th-TH-PremwadeeNeural"
            AppLanguage.ARABIC -> "ar-EG-SalmaNeural"
            AppLanguage.VIETNAMESE -> "vi-VN-HoaiMyNeural"
            AppLanguage.FOLLOW_SYSTEM,
            AppLanguage.ENGLISH -> "en-US-JennyNeural"
        }
    }

}
