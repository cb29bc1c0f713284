/*
 * Keeps a POS device subscribed to backend push through two channels: an MQTT session on the
 * shop's pad and desk topics, and ali push registration bound to the device serial plus a shop
 * tag. The companion's start and reconcile bind the service, and binding or onStartCommand calls
 * requestPushConnection, which opens both channels on an io thread through
 * openPushForCurrentDevice. Incoming MQTT messages pass through RealDataMqttCallback into
 * handleRefreshMessage and on to RealDataPushMessageDispatcher. Steps on both paths recheck
 * BackendPushRolePolicy.isCurrentIdentity. Failures feed a backoff reconnect or a 30-second ali
 * push retry, and a connected session publishes storage statuses every four minutes.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.BackendMqttTopics
import com.selvero.xyxpos.core.network.CoreConnectivityMonitor
import com.selvero.xyxpos.core.network.CoreMqttClientIdentity
import com.selvero.xyxpos.core.network.CoreMqttClientSession
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import com.selvero.xyxpos.core.network.PosNetworkConfig
import com.selvero.xyxpos.core.storage.CoreStorageSpaceMonitor

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.text.Charsets

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * Bound and started service. onDestroy sets preparedShutdown so that pending timers and posted
 * callbacks stop scheduling new work.
 */
class RealDataMqttRefreshService : Service() {

    /**
     * Binder handed to same-process clients so that serviceConnection can reach the service
     * instance directly.
     */
    private class LocalBinder(val service: RealDataMqttRefreshService) : Binder()

    /**
     * Last reported storage figure and arrival time of a peer device. It is kept in
     * peerDeviceStatuses and re-published until it is older than PEER_STATUS_ACTIVE_MILLIS.
     */
    private data class PeerDeviceStatusSnapshot(
        val remainingMemory: Long,
        val lastSeenAtMillis: Long
    )

    private val localBinder = LocalBinder(this)
    /**
     * Holds the connect job, the reconnect timer and the status report stream. It is cleared only
     * in onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set while a connect job is in flight, so overlapping requestPushConnection calls from bind,
     * start, reconcile and reconnect collapse into one.
     */
    private val opening = AtomicBoolean(false)
    /**
     * True while a reconnect timer is pending. It is reset when the timer fires, on a successful
     * connect or resubscribe, and in onDestroy, so at most one timer is pending.
     */
    private val reconnectScheduled = AtomicBoolean(false)
    /**
     * Guards aliPushBindingRetryRunnable so that only one delayed binding retry is posted at a
     * time.
     */
    private val aliPushBindingRetryScheduled = AtomicBoolean(false)
    /**
     * Makes the missing-native-library warning log once per service instance.
     */
    private val aliPushNativeUnavailableLogged = AtomicBoolean(false)
    /**
     * Keeps startDeviceStatusReport from starting a second interval stream after reconnects. It is
     * cleared if the stream errors or in onDestroy.
     */
    private val statusReporting = AtomicBoolean(false)
    /**
     * Main-thread handler used for ali push calls, binding retry timers and connection re-requests
     * that come from io threads.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Cached SDK push service, reused by binding retries before falling back to the factory.
     */
    private var cloudPushService: CloudPushService? = null
    /**
     * Current MQTT session. openMqttIfNeeded, closeMqttClient and detachMqttSession replace or
     * clear it.
     */
    private var mqttSession: CoreMqttClientSession? = null
    /**
     * Identity that the current session was opened for. Callbacks compare against it by reference
     * to ignore events from replaced clients.
     */
    internal var mqttIdentity: BackendPushIdentity? = null
    /**
     * Exponent source for the backoff. It is incremented per scheduled reconnect and zeroed on a
     * successful connect or a completed reconnect.
     */
    internal var reconnectAttempts = 0
    /**
     * Set in onDestroy and cleared at the start of each connection request. Timers and posted
     * runnables check it before doing work.
     */
    internal var preparedShutdown = false
    /**
     * Identity the pending binding retry will use. The latest scheduled request overwrites it, and
     * cancelAliPushBindingRetry clears it.
     */
    private var pendingAliPushBindingIdentity: BackendPushIdentity? = null

    /**
     * Client of the current session, or null when no session exists.
     */
    internal val mqttClient: MqttClient?
        get() = mqttSession?.currentClient

    /**
     * Runs on the main handler after ALI_PUSH_BINDING_RETRY_INTERVAL_MILLIS. It clears the
     * scheduled flag first so a failing retry can schedule the next one. It does nothing after
     * shutdown or once the pending identity was cancelled.
     */
    private val aliPushBindingRetryRunnable = Runnable {
        aliPushBindingRetryScheduled.set(false)
        val identity = pendingAliPushBindingIdentity
        if (!preparedShutdown && identity != null) {
            CoreLogger.i(
                TAG,
                "stage=ali_push_binding_retry_execute shopId=${identity.shopId} deviceSn=${identity.deviceSn}"
            )
            retryAliPushBinding(identity)
        }
    }

    /**
     * Returns the same LocalBinder to every client.
     */
    override fun onBind(intent: Intent?): IBinder {
        return localBinder
    }

    override fun onCreate() {
        super.onCreate()
        // Published so the companion's start and reportPeerDeviceOnline can reach the running
        // instance.
        activeService = this
    }

    /**
     * Each start command triggers a connection attempt. START_STICKY asks the system to recreate
     * the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        requestPushConnection("service_start", startId)
        return START_STICKY
    }

    /**
     * Starts a connection attempt. It clears preparedShutdown so a revived instance can reconnect,
     * then runs openPushForCurrentDevice on an io thread. A false result (not eligible or offline)
     * stops the service. An exception closes any half-open session and schedules a backoff
     * reconnect. startId is used only in logs.
     */
    internal fun requestPushConnection(source: String, startId: Int? = null) {
        preparedShutdown = false
        // A request that arrives while another is opening is dropped, not queued.
        if (!opening.compareAndSet(false, true)) {
            CoreLogger.i(
                TAG,
                "stage=push_connection_skip reason=connection_opening source=$source" +
                    " startId=${startId ?: ""}"
            )
            return
        }
        // Read only for the log line; openPushForCurrentDevice reads the state again itself.
        val networkConnected = CoreConnectivityMonitor.state.value.connected
        CoreLogger.i(
            TAG,
            "stage=push_connection_start source=$source startId=${startId ?: ""} " +
                "networkConnected=$networkConnected"
        )
        val disposable = Single.fromCallable {
            openPushForCurrentDevice()
        }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { connectionScheduled ->
                    opening.set(false)
                    // stopSelf ends the started state; while the companion still holds its
                    // binding, the instance stays alive.
                    if (!connectionScheduled) {
                        stopSelf()
                    }
                },
                { error ->
                    opening.set(false)
                    CoreLogger.e(TAG, "real data push connection failed source=$source", error)
                    // Closing first makes the next attempt build a fresh session instead of
                    // reusing a broken one.
                    runCatching { closeMqttClient() }
                        .onFailure { closeError -> CoreLogger.e(TAG, "close failed mqtt session before retry", closeError) }
                    scheduleMqttReconnect()
                }
            )
        disposables.add(disposable)
    }

    override fun onDestroy() {
        // Set before the teardown below so that callbacks already running see the shutdown and do
        // not schedule new timers.
        preparedShutdown = true
        // Clears the static reference only if no newer instance has replaced it.
        if (activeService === this) {
            activeService = null
        }
        opening.set(false)
        reconnectScheduled.set(false)
        cancelAliPushBindingRetry()
        statusReporting.set(false)
        // Drops the binding retry, posted ali push registrations and identity-change re-requests
        // queued on the main thread.
        mainHandler.removeCallbacksAndMessages(null)
        disposables.clear()
        // The session is detached now and closed on an io thread, so onDestroy does not wait on
        // the network.
        closeMqttClientInBackground()
        unbindAliPushBindings()
        super.onDestroy()
    }

    /**
     * Returns false when this device has no identity, its role does not allow listening, or the
     * network is down, which makes requestPushConnection stop the service. Otherwise it starts ali
     * push where the native library exists and opens MQTT. An MQTT failure is logged and a
     * reconnect is scheduled, while the method still returns true.
     */
    private fun openPushForCurrentDevice(): Boolean {
        val binding = BackendPushRolePolicy.resolve(applicationContext)
        val identity = binding.identity
        if (!binding.allowsCloudListener || identity == null) {
            CoreLogger.i(
                TAG,
                "skip server push because local isHost is not eligible " +
                    "deviceType=${binding.deviceType} isHost=${binding.isHost}"
            )
            return false
        }
        if (CoreConnectivityMonitor.state.value.connected == false) {
            CoreLogger.i(TAG, "skip internet push because network is unavailable")
            return false
        }
        CoreLogger.i(
            TAG,
            "stage=identity_ready deviceId=${identity.deviceId} shopId=${identity.shopId} " +
                "generation=${identity.bindingGeneration} deviceSn=${identity.deviceSn}"
        )
        // Without a compatible tnet library in the app's native directory, the SDK is never
        // initialised. Ali push is reported disconnected, and MQTT still opens.
        if (isAliPushNativeRuntimeAvailable()) {
            registerAliPushIfAllowed(identity)
        } else {
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            if (aliPushNativeUnavailableLogged.compareAndSet(false, true)) {
                CoreLogger.w(
                    TAG,
                    "skip ali push because compatible tnet native library is unavailable " +
                        "primaryAbi=${primaryRuntimeAbi()}"
                )
            }
        }
        // MQTT errors are caught here so the ali push work above is not undone. The reconnect
        // timer later repeats the whole connection request.
        runCatching {
            openMqttIfNeeded(identity)
        }.onFailure { error ->
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreLogger.e(TAG, "open backend mqtt failed", error)
            scheduleMqttReconnect()
        }
        return true
    }

    /**
     * Builds, connects and subscribes a session for identity, or reuses one already connected for
     * the same identity. Returns false if the identity is stale, the broker uri is blank, connect
     * yields no client, or the identity changes while subscribing. Throws if deviceSn is blank or
     * a client call fails.
     */
    private fun openMqttIfNeeded(identity: BackendPushIdentity): Boolean {
        if (!BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)) {
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreLogger.w(
                TAG,
                "skip backend mqtt because trusted device identity changed before connect"
            )
            return false
        }
        val currentClient = mqttClient
        // Reuse needs both a live connection and an equal identity, so a changed shop or serial
        // forces a new session.
        if (currentClient?.isConnected == true && mqttIdentity == identity) {
            CoreServerPushConnectionMonitor.updateMqttConnected(true)
            CoreLogger.i(
                TAG,
                "stage=mqtt_reuse_connected shopId=${identity.shopId} deviceSn=${identity.deviceSn}"
            )
            return true
        }
        // Peer statuses belong to the previous identity, so they are not reported under the new
        // one.
        if (mqttIdentity != null && mqttIdentity != identity) {
            peerDeviceStatuses.clear()
        }
        // Runs before the later early returns, so a blank broker uri also leaves no old session
        // open.
        closeMqttClient()
        val shopId = identity.shopId
        // A blank serial throws IllegalStateException through error(). requestPushConnection's
        // caller path logs it and schedules a reconnect.
        val deviceSn = identity.deviceSn.takeIf { it.isNotBlank() }
            ?: error("设备绑定缺少有效 deviceSn，无法订阅后台 MQTT")
        // Shop-scoped pad and desk topics. handleRefreshMessage accepts only messages that match
        // one of these.
        val subscriptionTopics = arrayOf(
            BackendMqttTopics.pad(shopId),
            BackendMqttTopics.desk(shopId)
        )
        val subscriptionTopicText = subscriptionTopics.joinToString()
        val pushConfig = PosNetworkConfig.serverPushMqttConfig(applicationContext)
        val brokerUri = pushConfig.mqttUrl
        if (brokerUri.isBlank()) {
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreLogger.w(TAG, "skip real data mqtt because broker uri is empty")
            return false
        }
        val normalizedBrokerUri = normalizeBrokerUri(brokerUri)
        val clientId = CoreMqttClientIdentity.createClientId("pos", deviceSn)
        // The session receives factories instead of a built client. Each created client gets a
        // callback tied to that exact client and identity, so events from a replaced client are
        // ignored.
        val session = CoreMqttClientSession(
            clientFactory = {
                val client = MqttClient(normalizedBrokerUri, clientId, MemoryPersistence())
                CoreLogger.i(
                    TAG,
                    "stage=mqtt_connect_begin broker=$normalizedBrokerUri clientId=$clientId " +
                        "deviceSn=$deviceSn shopId=$shopId subscriptionTopics=$subscriptionTopicText" +
                        " usernameConfigured=${pushConfig.mqttUsername.isNotBlank()}" +
                        " ssl=${normalizedBrokerUri.startsWith("ssl://", ignoreCase = true)}"
                )
                client.setCallback(
                    RealDataMqttCallback(
                        service = this@RealDataMqttRefreshService,
                        client = client,
                        expectedIdentity = identity,
                        shopId = shopId,
                        clientId = clientId,
                        deviceSn = deviceSn,
                        subscriptionTopicText = subscriptionTopicText,
                        subscriptionTopics = subscriptionTopics
                    )
                )
                client
            },
            optionsFactory = {
                buildMqttConnectOptions(pushConfig.mqttUsername, pushConfig.mqttPassword)
            }
        )
        // Stored before connecting so that connectComplete, which compares these fields by
        // reference, accepts events from this client.
        mqttSession = session
        mqttIdentity = identity
        // A null client from connect returns false, and the session stays stored.
        val client = session.connect() ?: return false
        CoreLogger.i(
            TAG,
            "stage=mqtt_connected broker=$normalizedBrokerUri clientId=$clientId " +
                "deviceSn=$deviceSn shopId=$shopId connected=${client.isConnected}"
        )
        CoreLogger.i(
            TAG,
            "stage=mqtt_subscribe_begin topics=$subscriptionTopicText qos=$MQTT_SUBSCRIBE_QOS"
        )
        // Subscribes both topics in one call, with QoS 1 for each entry.
        client.subscribe(
            subscriptionTopics,
            IntArray(subscriptionTopics.size) { MQTT_SUBSCRIBE_QOS }
        )
        // Connecting and subscribing block, so the session or the trusted identity may have
        // changed in the meantime. A stale result is closed rather than reported as connected.
        if (!session.isCurrentClient(client) ||
            !BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)
        ) {
            CoreLogger.w(
                TAG,
                "close backend mqtt because trusted device identity changed during connect"
            )
            closeMqttClient()
            return false
        }
        CoreLogger.i(
            TAG,
            "stage=mqtt_subscribe_success topics=$subscriptionTopicText qos=$MQTT_SUBSCRIBE_QOS"
        )
        // Success resets the backoff and starts status reporting. startDeviceStatusReport ignores
        // the call if a report stream is already running.
        CoreServerPushConnectionMonitor.updateMqttConnected(true)
        reconnectScheduled.set(false)
        reconnectAttempts = 0
        startDeviceStatusReport()
        CoreLogger.i(
            TAG,
            "stage=mqtt_ready broker=$normalizedBrokerUri clientId=$clientId deviceSn=$deviceSn " +
                "shopId=$shopId subscriptionTopics=$subscriptionTopicText"
        )
        return true
    }

    /**
     * Paho callback tied to one client and one identity object. Lifecycle events are ignored once
     * the service holds another client or identity.
     */
    private class RealDataMqttCallback(
        private val service: RealDataMqttRefreshService,
        private val client: MqttClient,
        private val expectedIdentity: BackendPushIdentity,
        private val shopId: Long,
        private val clientId: String,
        private val deviceSn: String,
        private val subscriptionTopicText: String,
        private val subscriptionTopics: Array<String>
    ) : MqttCallbackExtended {
        /**
         * Re-subscribes each topic after a connect completes, because a clean session starts the
         * broker side with no subscriptions. It also clears the reconnect state.
         */
        override fun connectComplete(reconnect: Boolean, serverURI: String) {
            // Reference comparison: a newly resolved identity object that is merely equal also
            // counts as stale here.
            if (service.mqttClient !== client || service.mqttIdentity !== expectedIdentity) {
                return
            }
            if (!BackendPushRolePolicy.isCurrentIdentity(
                    service.applicationContext,
                    expectedIdentity
                )
            ) {
                return
            }
            CoreLogger.i(
                TAG,
                "stage=mqtt_connect_complete reconnect=$reconnect serverUri=$serverURI " +
                    "clientId=$clientId deviceSn=$deviceSn shopId=$shopId " +
                    "subscriptionTopics=$subscriptionTopicText qos=$MQTT_SUBSCRIBE_QOS"
            )
            subscriptionTopics.forEach { topic ->
                client.subscribe(topic, MQTT_SUBSCRIBE_QOS)
            }
            CoreLogger.i(
                TAG,
                "stage=mqtt_resubscribe_success topics=$subscriptionTopicText qos=$MQTT_SUBSCRIBE_QOS"
            )
            CoreServerPushConnectionMonitor.updateMqttConnected(true)
            service.reconnectScheduled.set(false)
            service.reconnectAttempts = 0
        }

        /**
         * Marks MQTT down. Unless the service is shutting down or the identity is no longer
         * trusted, it schedules a backoff reconnect that leads back to requestPushConnection.
         */
        override fun connectionLost(cause: Throwable?) {
            if (service.mqttClient !== client || service.mqttIdentity !== expectedIdentity) {
                return
            }
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreLogger.e(
                TAG,
                "real data mqtt connection lost clientId=$clientId deviceSn=$deviceSn shopId=$shopId " +
                    "subscriptionTopics=$subscriptionTopicText",
                cause
            )
            if (!service.preparedShutdown && BackendPushRolePolicy.isCurrentIdentity(
                    service.applicationContext,
                    expectedIdentity
                )
            ) {
                service.scheduleMqttReconnect()
            }
        }

        /**
         * Decodes the payload as UTF-8, logs its size and a pretty-printed form, then passes it to
         * handleRefreshMessage with the arrival time.
         */
        override fun messageArrived(topic: String, message: MqttMessage) {
            val payload = message.payload.toString(Charsets.UTF_8)
            CoreLogger.i(
                TAG,
                "stage=mqtt_message_received topic=$topic payloadBytes=${message.payload.size}"
            )
            CoreLogger.i(
                TAG,
                "stage=mqtt_payload_pretty topic=$topic payloadJson=${service.toPrettyMqttJson(payload)}"
            )
            service.handleRefreshMessage(
                topic = topic,
                payload = payload,
                subscriptionTopics = subscriptionTopics,
                shopId = shopId,
                receivedAtMillis = System.currentTimeMillis(),
                expectedIdentity = expectedIdentity
            )
        }

        /**
         * Delivery results of status publishes are not used.
         */
        override fun deliveryComplete(token: IMqttDeliveryToken?) {
        }
    }

    /**
     * Validates and dispatches one MQTT message. It drops the message if mqttIdentity no longer
     * equals expectedIdentity, if the policy no longer trusts it, or if the topic matches none of
     * subscriptionTopics. Desk topics get their payload rewritten into a desk-status route before
     * RealDataPushMessageDispatcher.handle receives it with source "mqtt".
     */
    internal fun handleRefreshMessage(
        topic: String,
        payload: String,
        subscriptionTopics: Array<String>,
        shopId: Long,
        receivedAtMillis: Long,
        expectedIdentity: BackendPushIdentity
    ) {
        val handlingStartedAtMillis = System.currentTimeMillis()
        // Uses equals here, unlike the reference checks in the callback.
        if (mqttIdentity != expectedIdentity ||
            !BackendPushRolePolicy.isCurrentIdentity(applicationContext, expectedIdentity)
        ) {
            CoreLogger.w(
                TAG,
                "ignore mqtt dispatch because trusted device identity changed"
            )
            return
        }
        val matchedTopic = subscriptionTopics.any { subscriptionTopic ->
            topic.matchesTopic(subscriptionTopic)
        }
        if (!matchedTopic) {
            CoreLogger.w(
                TAG,
                "stage=mqtt_dispatch_ignored reason=topic_mismatch topic=$topic " +
                    "expectedTopics=${subscriptionTopics.joinToString()}"
            )
            return
        }
        // A desk id is derived from the topic for this shop. When there is none, the payload is
        // left unchanged.
        val deskId = BackendMqttTopics.deskId(shopId, topic)
        val effectivePayload = deskId?.let { withDeskStatusRoute(payload, it) } ?: payload
        val payloadBytes = effectivePayload.toByteArray(Charsets.UTF_8).size
        CoreLogger.i(
            TAG,
            "stage=mqtt_dispatch_begin topic=$topic deskId=${deskId ?: ""} " +
                "payloadBytes=$payloadBytes"
        )
        // A second identity check, made immediately before the dispatcher call.
        if (!BackendPushRolePolicy.isCurrentIdentity(applicationContext, expectedIdentity)) {
            CoreLogger.w(
                TAG,
                "ignore mqtt dispatch because trusted device identity changed before enqueue"
            )
            return
        }
        val handled = RealDataPushMessageDispatcher.handle(
            applicationContext,
            effectivePayload,
            "mqtt",
            receivedAtMillis
        )
        CoreLogger.i(
            TAG,
            "stage=mqtt_dispatch_finish topic=$topic handled=$handled " +
                "elapsedMillis=${System.currentTimeMillis() - handlingStartedAtMillis}"
        )
    }

    /**
     * Only a trailing /# is treated as a wildcard. For "a/b/#" the prefix is "a/b", so "a/b" and
     * "a/b/c/d" match but "a/bc" does not. A subscription without /# needs exact equality.
     */
    private fun String.matchesTopic(subscriptionTopic: String): Boolean {
        val wildcardPrefix = subscriptionTopic.removeSuffix("/#")
        return if (wildcardPrefix == subscriptionTopic) {
            this == subscriptionTopic
        } else {
            this == wildcardPrefix || startsWith("$wildcardPrefix/")
        }
    }

    /**
     * Turns a desk topic message into a request for that desk's info by overwriting api, dataId
     * and target. For deskId 12, dataId becomes "12" and target "desk_status". A payload that
     * fails to parse as a JSON object passes through unchanged.
     */
    private fun withDeskStatusRoute(payload: String, deskId: Long): String {
        val json = runCatching { JSON.parseObject(payload) }.getOrNull() ?: return payload
        json["api"] = "/rest/app/desk/getDeskInfo/{id}"
        json["dataId"] = deskId.toString()
        json["target"] = MQTT_DESK_STATUS_TARGET
        return json.toJSONString()
    }

    /**
     * Used only for logging. Text that cannot be parsed is returned as is.
     */
    internal fun toPrettyMqttJson(payload: String): String {
        val parsed = runCatching { JSON.parse(payload) }.getOrNull() ?: return payload
        return JSON.toJSONString(parsed, true)
    }

    /**
     * Lists the file names in the app's native library directory and lets
     * AliPushNativeRuntimePolicy decide. A blank directory path returns false, and an unreadable
     * directory passes an empty list.
     */
    private fun isAliPushNativeRuntimeAvailable(): Boolean {
        val nativeLibraryDir = applicationInfo.nativeLibraryDir
            ?.takeIf { it.isNotBlank() }
            ?: return false
        val libraryNames = File(nativeLibraryDir).list()?.asList().orEmpty()
        return AliPushNativeRuntimePolicy.hasCompatibleTnetLibrary(libraryNames)
    }

    /**
     * First supported ABI, used only in the log line. It is empty if the list is empty.
     */
    private fun primaryRuntimeAbi(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()

    /**
     * Must run on the main thread, so calls from the io connect job re-post themselves. A stale
     * identity releases all bindings, and offline returns early. An already registered SDK either
     * confirms matching bindings or rebinds. Otherwise, registration needs 50 MiB free storage and
     * a foreground or visible process.
     */
    private fun registerAliPushIfAllowed(identity: BackendPushIdentity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                if (!preparedShutdown) {
                    registerAliPushIfAllowed(identity)
                }
            }
            return
        }
        if (!BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)) {
            cancelAliPushBindingRetry()
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            CoreLogger.w(TAG, "skip ali push because trusted device identity changed")
            unbindAliPushBindings()
            return
        }
        val shopId = identity.shopId
        if (CoreConnectivityMonitor.state.value.connected == false) {
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            CoreLogger.i(TAG, "skip ali push because network is unavailable")
            return
        }
        // Both stored bindings already match this identity, so only the connected state is
        // reported.
        if (aliPushRegistered.get()) {
            val boundShopId = aliPushBoundShopId
            if (boundShopId == shopId && aliPushBoundDeviceSn == identity.deviceSn) {
                cancelAliPushBindingRetry()
                CoreServerPushConnectionMonitor.updateAliPushConnected(true)
                return
            }
        }
        // The SDK is registered, but the bindings belong to another identity or are not complete
        // yet, so it binds again without re-registering.
        if (aliPushRegistered.get()) {
            val pushService = runCatching {
                cloudPushService ?: PushServiceFactory.getCloudPushService()
            }.getOrElse { error ->
                CoreServerPushConnectionMonitor.updateAliPushConnected(false)
                CoreLogger.e(TAG, "get ali push service failed", error)
                scheduleAliPushBindingRetry(identity, "service_unavailable")
                return
            }.also { cloudPushService = it }
            bindAliPushAccount(pushService, identity)
            return
        }
        // The storage check gates only a fresh registration. 50 MiB is 52,428,800 bytes.
        if (!CoreStorageSpaceMonitor.hasEnoughSpace(applicationContext, ALI_PUSH_MIN_AVAILABLE_BYTES)) {
            CoreStorageSpaceMonitor.checkAndNotify(applicationContext, "ali_push_low_space", ALI_PUSH_MIN_AVAILABLE_BYTES)
            CoreLogger.w(TAG, "skip ali push register because storage is low")
            return
        }
        // In the background, registration is skipped. A later request made while the app is in the
        // foreground registers.
        if (!isAppInForeground()) {
            CoreLogger.i(TAG, "skip ali push register because app is background")
            return
        }
        registerAliPush(identity)
    }

    /**
     * aliPushRegistering stays set across the async SDK call and is cleared in both callbacks and
     * on exception, so overlapping requests skip. Success sets the companion-wide registered flag,
     * which outlives this instance, and then binds the account and shop tag.
     */
    private fun registerAliPush(identity: BackendPushIdentity) {
        if (!aliPushRegistering.compareAndSet(false, true)) {
            CoreLogger.i(TAG, "skip ali push register because sdk retry is running")
            return
        }
        runCatching {
            PushServiceFactory.init(applicationContext)
            val pushService = PushServiceFactory.getCloudPushService()
            cloudPushService = pushService
            pushService.register(applicationContext, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    aliPushRegistering.set(false)
                    aliPushRegistered.set(true)
                    CoreLogger.i(TAG, "ali push register success")
                    bindAliPushAccount(pushService, identity)
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    aliPushRegistering.set(false)
                    CoreServerPushConnectionMonitor.updateAliPushConnected(false)
                    CoreLogger.w(TAG, "ali push register failed code=$errorCode, message=$errorMessage")
                }
            })
        }.onFailure { error ->
            aliPushRegistering.set(false)
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            CoreStorageSpaceMonitor.notifyLowSpace(
                applicationContext,
                "ali_push_register_exception",
                error,
                ALI_PUSH_MIN_AVAILABLE_BYTES
            )
            CoreLogger.e(TAG, "ali push register exception", error)
        }
    }

    /**
     * Starts two async bindings: the account as deviceSn and a shop tag. Ali push stays reported
     * disconnected until both success callbacks have stored their values. Either failure, or a
     * synchronous exception, schedules the single shared retry. Late successes for a stale
     * identity release all bindings.
     */
    internal fun bindAliPushAccount(pushService: CloudPushService, identity: BackendPushIdentity) {
        if (!BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)) {
            cancelAliPushBindingRetry()
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            CoreLogger.w(TAG, "skip ali push binding because trusted device identity changed")
            unbindAliPushBindings()
            return
        }
        val result = runCatching {
            val deviceSn = identity.deviceSn
            val shopId = identity.shopId
            // Reset before binding so the state stays down until both callbacks succeed.
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)

            pushService.bindAccount(deviceSn, object : CommonCallback {
                override fun onSuccess(response: String?) {
                    if (!BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)) {
                        CoreLogger.w(TAG, "ignore late ali push account callback for stale identity")
                        unbindAliPushBindings()
                        return
                    }
                    aliPushBoundDeviceSn = deviceSn
                    CoreLogger.i(TAG, "ali push bind account success account=$deviceSn")
                    updateAliPushConnectionIfReady(identity)
                }

                override fun onFailed(errorCode: String?, errorMessage: String?) {
                    CoreServerPushConnectionMonitor.updateAliPushConnected(false)
                    CoreLogger.w(TAG, "ali push bind account failed code=$errorCode, message=$errorMessage")
                    scheduleAliPushBindingRetry(identity, "bind_account_failed")
                }
            })

            // Target 1: tag bound to this device
            pushService.bindTag(
                1,
                arrayOf(shopId.toString()),
                "",
                object : CommonCallback {
                    override fun onSuccess(response: String?) {
                        if (!BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)) {
                            CoreLogger.w(TAG, "ignore late ali push shop callback for stale identity")
                            unbindAliPushBindings()
                            return
                        }
                        aliPushBoundShopId = shopId
                        CoreLogger.i(TAG, "ali push bind shop tag success shopId=$shopId")
                        updateAliPushConnectionIfReady(identity)
                    }

                    override fun onFailed(errorCode: String?, errorMessage: String?) {
                        CoreLogger.w(TAG, "ali push bind shop tag failed code=$errorCode, message=$errorMessage")
                        CoreServerPushConnectionMonitor.updateAliPushConnected(false)
                        scheduleAliPushBindingRetry(identity, "bind_shop_failed")
                    }
                }
            )
            // Gives the runCatching block a Unit result, independent of the SDK call's return
            // type.
            Unit
        }
        result.onFailure { error ->
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            CoreLogger.e(TAG, "ali push bind exception", error)
            scheduleAliPushBindingRetry(identity, "bind_exception")
        }
    }

    /**
     * Connected only when the SDK is registered, the identity is still trusted, and both stored
     * bindings equal this identity. Each bind callback calls this, so whichever success arrives
     * second turns the state true.
     */
    private fun updateAliPushConnectionIfReady(identity: BackendPushIdentity) {
        val shopId = aliPushBoundShopId
        val connected = aliPushRegistered.get() &&
            BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity) &&
            aliPushBoundDeviceSn == identity.deviceSn && shopId == identity.shopId
        CoreServerPushConnectionMonitor.updateAliPushConnected(connected)
        if (connected) {
            cancelAliPushBindingRetry()
            CoreLogger.i(
                TAG,
                "stage=ali_push_ready shopId=${identity.shopId} deviceSn=${identity.deviceSn}"
            )
        }
    }

    /**
     * Posts itself to the main thread so the flag, the pending identity and the handler timer are
     * touched on one thread. It stores the newest identity even when a timer already exists, so
     * the pending run binds the latest one. Shutdown or a stale identity cancels instead.
     */
    private fun scheduleAliPushBindingRetry(identity: BackendPushIdentity, reason: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { scheduleAliPushBindingRetry(identity, reason) }
            return
        }
        if (preparedShutdown || !BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)) {
            cancelAliPushBindingRetry()
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            return
        }
        pendingAliPushBindingIdentity = identity
        if (!aliPushBindingRetryScheduled.compareAndSet(false, true)) {
            CoreLogger.i(
                TAG,
                "skip ali push binding retry because timer already exists reason=$reason"
            )
            return
        }
        CoreLogger.i(
            TAG,
            "stage=ali_push_binding_retry_scheduled reason=$reason delayMillis=$ALI_PUSH_BINDING_RETRY_INTERVAL_MILLIS"
        )
        mainHandler.postDelayed(aliPushBindingRetryRunnable, ALI_PUSH_BINDING_RETRY_INTERVAL_MILLIS)
    }

    /**
     * Binds again using the cached or factory push service. It does nothing until registration has
     * succeeded, and schedules itself again if the service cannot be obtained.
     */
    private fun retryAliPushBinding(identity: BackendPushIdentity) {
        if (!BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)) {
            cancelAliPushBindingRetry()
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            CoreLogger.w(TAG, "cancel ali push retry because trusted device identity changed")
            unbindAliPushBindings()
            return
        }
        if (!aliPushRegistered.get()) {
            CoreLogger.i(TAG, "skip ali push binding retry because sdk register is pending")
            return
        }
        val pushService = runCatching {
            cloudPushService ?: PushServiceFactory.getCloudPushService()
        }.getOrElse { error ->
            CoreLogger.e(TAG, "get ali push service for binding retry failed", error)
            scheduleAliPushBindingRetry(identity, "service_unavailable")
            return
        }
        cloudPushService = pushService
        bindAliPushAccount(pushService, identity)
    }

    /**
     * Clearing the pending identity also neutralises a runnable that has already been dequeued;
     * removeCallbacks drops the queued one.
     */
    internal fun cancelAliPushBindingRetry() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { cancelAliPushBindingRetry() }
            return
        }
        pendingAliPushBindingIdentity = null
        aliPushBindingRetryScheduled.set(false)
        mainHandler.removeCallbacks(aliPushBindingRetryRunnable)
    }

    /**
     * interval(0, 240 s) fires at once and then every four minutes on io threads. Report errors
     * are caught per tick, so only an error from the stream itself ends reporting and clears the
     * flag.
     */
    private fun startDeviceStatusReport() {
        if (!statusReporting.compareAndSet(false, true)) {
            return
        }
        val disposable = Observable.interval(0, DEVICE_STATUS_REPORT_INTERVAL_SECONDS, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    runCatching {
                        publishAllDeviceStatuses()
                    }.onFailure { error ->
                        CoreLogger.w(TAG, "backend mqtt device status report failed: ${error.message}")
                    }
                },
                { error ->
                    statusReporting.set(false)
                    CoreLogger.e(TAG, "backend mqtt device status task failed", error)
                }
            )
        disposables.add(disposable)
    }

    /**
     * Publishes the local available data bytes, removes peers not seen for more than five minutes,
     * then re-publishes the rest. A peer reported at T is republished on a tick at T+4 min and
     * removed on a tick at T+8 min. A missing or stale identity instead posts a fresh connection
     * request.
     */
    private fun publishAllDeviceStatuses() {
        val identity = mqttIdentity
        if (identity == null ||
            !BackendPushRolePolicy.isCurrentIdentity(applicationContext, identity)
        ) {
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreLogger.w(
                TAG,
                "skip device status report because trusted device identity changed"
            )
            mainHandler.post {
                if (!preparedShutdown) {
                    requestPushConnection("device_status_identity_changed")
                }
            }
            return
        }
        val localDeviceId = identity.deviceId
        val localRemainingMemory = CoreStorageSpaceMonitor.availableDataBytes(applicationContext)
        publishDeviceStatus(localDeviceId, localRemainingMemory, identity)
        val now = System.currentTimeMillis()
        // Keys are collected first and removed after, so the map is not changed while being
        // filtered. reportPeerDeviceOnline may write concurrently from another thread.
        val deviceIdsToRemove = peerDeviceStatuses.filterValues { status ->
            now - status.lastSeenAtMillis > PEER_STATUS_ACTIVE_MILLIS
        }.keys
        deviceIdsToRemove.forEach { deviceId -> peerDeviceStatuses.remove(deviceId) }
        peerDeviceStatuses.forEach { (deviceId, status) ->
            publishDeviceStatus(deviceId, status.remainingMemory, identity)
        }
    }

    /**
     * Publishes a JSON object with id and remainingMemory (negatives sent as 0) at QoS 0, not
     * retained, to the device status topic. It returns quietly when there is no connected client,
     * and marks MQTT down when the identity no longer matches.
     */
    private fun publishDeviceStatus(
        deviceId: Long,
        remainingMemory: Long,
        expectedIdentity: BackendPushIdentity
    ) {
        if (mqttIdentity != expectedIdentity ||
            !BackendPushRolePolicy.isCurrentIdentity(applicationContext, expectedIdentity)
        ) {
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            return
        }
        val client = mqttClient?.takeIf { it.isConnected } ?: return
        val payload = JSONObject()
            .fluentPut("id", deviceId)
            .fluentPut("remainingMemory", remainingMemory.coerceAtLeast(0L))
            .toJSONString()
        val statusMessage = MqttMessage(payload.toByteArray(Charsets.UTF_8)).apply {
            qos = MQTT_STATUS_QOS
            isRetained = false
        }
        client.publish("/CATERINGX/SERVER/DEVICE/STATUS", statusMessage)
    }

    /**
     * A missing service, a missing process list, or this process absent from the list all count as
     * foreground. Otherwise, only foreground or visible importance does.
     */
    private fun isAppInForeground(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager
            ?: return true
        val appProcesses = activityManager.runningAppProcesses ?: return true
        val process = appProcesses.firstOrNull { it.pid == Process.myPid() }
        return process == null ||
            process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    /**
     * A clean session keeps no broker subscriptions between connects, which is why connectComplete
     * resubscribes. A blank username becomes null and a blank password is left unset, so
     * credentials are sent only when configured.
     */
    private fun buildMqttConnectOptions(
        username: String,
        passwordText: String
    ): MqttConnectOptions {
        return MqttConnectOptions().apply {
            isCleanSession = true
            isHttpsHostnameVerificationEnabled = true
            userName = username.takeIf { it.isNotBlank() }
            if (passwordText.isNotBlank()) {
                password = passwordText.toCharArray()
            }
        }
    }

    /**
     * Schedules one connection request after a backoff delay. While a timer is pending, later
     * calls do nothing. The attempt counter rises before the delay is computed, so the first retry
     * waits at least 10 s.
     */
    internal fun scheduleMqttReconnect() {
        if (preparedShutdown) {
            return
        }
        if (!reconnectScheduled.compareAndSet(false, true)) {
            CoreLogger.i(TAG, "skip backend mqtt reconnect because timer already exists")
            return
        }
        reconnectAttempts += 1
        val delayMillis = calculateReconnectDelayMillis()
        CoreLogger.i(
            TAG,
            "stage=mqtt_reconnect_scheduled attempt=$reconnectAttempts delayMillis=$delayMillis"
        )
        val disposable = io.reactivex.Single.timer(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    reconnectScheduled.set(false)
                    if (!preparedShutdown) {
                        CoreLogger.i(
                            TAG,
                            "stage=mqtt_reconnect_execute attempt=$reconnectAttempts"
                        )
                        requestPushConnection("mqtt_reconnect")
                    }
                },
                { error ->
                    reconnectScheduled.set(false)
                    CoreLogger.e(TAG, "real data mqtt reconnect timer failed", error)
                }
            )
        disposables.add(disposable)
    }

    /**
     * 5 s times 2^attempts, plus up to 20% jitter, capped at 30 s. Attempt 1 gives 10,000 plus up
     * to 2,000 ms, attempt 2 gives 20,000 plus up to 4,000 ms, and from attempt 3 on the 40,000 or
     * more is capped to 30,000. Capping the power at 10 keeps the shift far from overflow.
     */
    private fun calculateReconnectDelayMillis() = run {
        val exponentialDelay = INITIAL_RECONNECT_DELAY_MILLIS *
            (1L shl reconnectAttempts.coerceAtMost(MAX_RECONNECT_POWER))
        val jitter = (exponentialDelay * Math.random() * RECONNECT_JITTER_RATIO).toLong()
        (exponentialDelay + jitter).coerceAtMost(MAX_RECONNECT_DELAY_MILLIS)
    }

    /**
     * Closes on the calling thread, and close errors propagate to the caller. The fields are
     * cleared only if no other session replaced this one during the close.
     */
    private fun closeMqttClient() {
        val session = mqttSession ?: return
        CoreServerPushConnectionMonitor.updateMqttConnected(false)
        closeDetachedMqttClient(session)
        if (mqttSession === session) {
            mqttSession = null
            mqttIdentity = null
        }
    }

    /**
     * Used by onDestroy. The fields are cleared now, and the close runs later on io with its
     * errors swallowed after being logged.
     */
    private fun closeMqttClientInBackground() {
        val session = detachMqttSession() ?: return
        Schedulers.io().scheduleDirect {
            runCatching { closeDetachedMqttClient(session) }
        }
    }

    private fun detachMqttSession(): CoreMqttClientSession? {
        CoreServerPushConnectionMonitor.updateMqttConnected(false)
        val session = mqttSession
        mqttSession = null
        mqttIdentity = null
        return session
    }

    /**
     * Logs the disconnect stage only when the client is connected, then closes the session.
     * Exceptions are logged and rethrown.
     */
    private fun closeDetachedMqttClient(session: CoreMqttClientSession) {
        try {
            session.currentClient?.takeIf { it.isConnected }?.let {
                CoreLogger.i(TAG, "stage=mqtt_disconnect_begin")
            }
            session.close()
            CoreLogger.i(TAG, "stage=mqtt_client_closed")
        } catch (error: Exception) {
            CoreLogger.e(TAG, "close real data mqtt failed", error)
            throw error
        }
    }

    private fun normalizeBrokerUri(uri: String): String {
        val trimmed = uri.trim()
        return if (trimmed.startsWith("mqtts://", ignoreCase = true)) {
            trimmed.replaceFirst("mqtts://", "ssl://", ignoreCase = true)
        } else {
            trimmed
        }
    }

    /**
     * Process-wide state that outlives any single service instance: the binding, ali push
     * registration and bound values, and peer statuses.
     */
    companion object {
        private const val TAG = "RealDataMqttRefreshService"
        private const val INITIAL_RECONNECT_DELAY_MILLIS = 5_000L
        private const val MAX_RECONNECT_DELAY_MILLIS = 30_000L
        private const val MAX_RECONNECT_POWER = 10
        private const val RECONNECT_JITTER_RATIO = 0.2
        private const val MQTT_DESK_STATUS_TARGET = "desk_status"

        /**
         * 240 seconds between status reports.
         */
        private const val DEVICE_STATUS_REPORT_INTERVAL_SECONDS = 60L * 4L
        private const val MQTT_SUBSCRIBE_QOS = 1
        private const val MQTT_STATUS_QOS = 0
        /**
         * Five minutes, longer than one report interval, so a peer seen once is still republished
         * on the next tick.
         */
        private const val PEER_STATUS_ACTIVE_MILLIS = 300_000L
        private const val ALI_PUSH_MIN_AVAILABLE_BYTES = 50L * 1024L * 1024L
        /**
         * Delay before the single pending ali push binding retry runs.
         */
        private const val ALI_PUSH_BINDING_RETRY_INTERVAL_MILLIS = 30_000L

        /**
         * Running instance, set by onCreate and the bind callback. start and
         * reportPeerDeviceOnline use it, and it may be null.
         */
        @Volatile
        private var activeService: RealDataMqttRefreshService? = null
        /**
         * True from the moment a bind is claimed until unbind, disconnect or a failed bind. It is
         * guarded by bindingLock so only one bindService call is outstanding.
         */
        @Volatile
        private var bindingRequested = false
        private val bindingLock = Any()

        /**
         * Last account and shop that were successfully bound. Blank and null mean unbound, and
         * unbindAliPushBindings resets both.
         */
        @Volatile
        private var aliPushBoundDeviceSn: String = ""
        @Volatile
        private var aliPushBoundShopId: Long? = null
        /**
         * Registration state is companion-wide, so a recreated service does not register the SDK
         * again.
         */
        internal val aliPushRegistering = AtomicBoolean(false)
        internal val aliPushRegistered = AtomicBoolean(false)

        /**
         * Shared by bindService and unbindService. A binder that is not a LocalBinder sets
         * bindingRequested back to false. On connect it requests a connection. On a system
         * disconnect it reports both channels down.
         */
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val binder = service as? LocalBinder
                val refreshService = binder?.service
                synchronized(bindingLock) {
                    bindingRequested = refreshService != null
                }
                if (refreshService == null) {
                    CoreLogger.w(TAG, "push service bind returned unexpected binder")
                    return
                }
                activeService = refreshService
                CoreLogger.i(TAG, "stage=push_service_bound")
                refreshService.requestPushConnection("service_bound")
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                activeService = null
                synchronized(bindingLock) {
                    bindingRequested = false
                }
                CoreServerPushConnectionMonitor.updateMqttConnected(false)
                CoreServerPushConnectionMonitor.updateAliPushConnected(false)
                CoreLogger.w(TAG, "push service binding disconnected by system")
            }
        }

        /**
         * Stops everything for ineligible devices. Otherwise it resumes
         * BackendPushRetryCoordinator, makes sure the service is bound, and asks a running
         * instance to connect. If no instance is up yet, the bind callback makes the request
         * instead.
         */
        fun start(context: Context) {
            val appContext = context.applicationContext
            val binding = BackendPushRolePolicy.resolve(appContext)
            if (!binding.allowsCloudListener) {
                CoreLogger.i(
                    TAG,
                    "reject server push start deviceType=${binding.deviceType} " +
                        "isHost=${binding.isHost}"
                )
                stop(appContext)
                return
            }
            BackendPushRetryCoordinator.resume(appContext)
            ensureServiceBound(appContext)
            activeService?.requestPushConnection(source = "reconcile")
        }

        /**
         * Claims the bind under the lock so concurrent callers issue one bindService. A false
         * return or an exception releases the claim and reports both channels down.
         */
        private fun ensureServiceBound(appContext: Context) {
            val shouldBind = synchronized(bindingLock) {
                if (bindingRequested) {
                    false
                } else {
                    bindingRequested = true
                    true
                }
            }
            if (!shouldBind) {
                return
            }
            val bound = runCatching {
                appContext.bindService(
                    Intent(appContext, RealDataMqttRefreshService::class.java),
                    serviceConnection,
                    Context.BIND_AUTO_CREATE
                )
            }.getOrElse { error ->
                CoreLogger.w(
                    TAG,
                    "bind real data push service failed: ${error.message ?: ""}"
                )
                false
            }
            if (!bound) {
                synchronized(bindingLock) {
                    bindingRequested = false
                }
                CoreServerPushConnectionMonitor.updateMqttConnected(false)
                CoreServerPushConnectionMonitor.updateAliPushConnected(false)
                CoreLogger.w(TAG, "bind real data push service returned false")
            }
        }

        /**
         * Aligns the service with the current role policy. start checks eligibility again.
         */
        fun reconcile(context: Context) {
            val appContext = context.applicationContext
            if (BackendPushRolePolicy.resolve(appContext).allowsCloudListener) {
                start(appContext)
            } else {
                stop(appContext)
            }
        }

        /**
         * Records a peer's storage figure and publishes it right away if an instance is running.
         * Later status reports re-publish it until it goes stale. Non-positive ids, a missing
         * identity and ineligible devices are ignored. The publish runs on the caller's thread.
         */
        fun reportPeerDeviceOnline(context: Context, deviceId: Long, remainingMemory: Long) {
            if (deviceId <= 0L) {
                return
            }
            val appContext = context.applicationContext
            val binding = BackendPushRolePolicy.resolve(appContext)
            val identity = binding.identity ?: return
            if (!binding.allowsCloudListener) {
                return
            }
            peerDeviceStatuses[deviceId] = PeerDeviceStatusSnapshot(
                remainingMemory = remainingMemory.coerceAtLeast(0L),
                lastSeenAtMillis = System.currentTimeMillis()
            )
            runCatching {
                activeService
                    ?.publishDeviceStatus(deviceId, remainingMemory.coerceAtLeast(0L), identity)
            }.onFailure { error ->
                CoreLogger.w(
                    TAG,
                    "publish peer device status failed deviceId=$deviceId: ${error.message ?: ""}"
                )
            }
        }

        /**
         * Tears down without checking eligibility. It clears the instance reference, peers and ali
         * push bindings, unbinds only when a bind was claimed, and stops the started service.
         * Unbind and stop errors are only logged.
         */
        fun stop(context: Context) {
            val appContext = context.applicationContext
            activeService = null
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            peerDeviceStatuses.clear()
            unbindAliPushBindings()
            val wasBound = synchronized(bindingLock) {
                bindingRequested.also { bindingRequested = false }
            }
            if (wasBound) {
                runCatching {
                    appContext.unbindService(serviceConnection)
                }.onFailure { error ->
                    CoreLogger.w(
                        TAG,
                        "unbind real data push service failed: ${error.message ?: ""}"
                    )
                }
            }
            runCatching {
                appContext.stopService(Intent(appContext, RealDataMqttRefreshService::class.java))
            }.onFailure { error ->
                CoreLogger.w(TAG, "stop real data mqtt service failed: ${error.message}")
            }
        }

        /**
         * Keyed by peer device id. Callers of reportPeerDeviceOnline write it, and the io report
         * task reads and prunes it.
         */
        private val peerDeviceStatuses = ConcurrentHashMap<Long, PeerDeviceStatusSnapshot>()

        /**
         * Resets the stored bindings and reports ali push down before any SDK call, so later
         * checks see an unbound state. SDK unbinds are made only if registered and something was
         * bound. The account and shop tag are released independently, and failures are only
         * logged.
         */
        internal fun unbindAliPushBindings() {
            val deviceSn = aliPushBoundDeviceSn
            val shopId = aliPushBoundShopId
            aliPushBoundDeviceSn = ""
            aliPushBoundShopId = null
            CoreServerPushConnectionMonitor.updateAliPushConnected(false)
            if (!aliPushRegistered.get() || (deviceSn.isBlank() && shopId == null)) {
                return
            }
            val pushService = runCatching {
                PushServiceFactory.getCloudPushService()
            }.getOrElse { error ->
                CoreLogger.w(TAG, "get ali push service for unbind failed: ${error.message ?: ""}")
                return
            }
            if (deviceSn.isNotBlank()) {
                runCatching {
                    pushService.unbindAccount(object : CommonCallback {
                        override fun onSuccess(response: String?) {
                            CoreLogger.i(TAG, "ali push account unbind success account=$deviceSn")
                        }

                        override fun onFailed(errorCode: String?, errorMessage: String?) {
                            CoreLogger.w(
                                TAG,
                                "ali push account unbind failed account=$deviceSn code=$errorCode, message=$errorMessage"
                            )
                        }
                    })
                }.onFailure { error ->
                    CoreLogger.w(TAG, "ali push account unbind exception: ${error.message ?: ""}")
                }
            }
            if (shopId != null) {
                runCatching {
                    // Target 1: tag bound to this device
                    pushService.unbindTag(
                        1,
                        arrayOf(shopId.toString()),
                        "",
                        object : CommonCallback {
                            override fun onSuccess(response: String?) {
                                CoreLogger.i(TAG, "ali push shop tag unbind success shopId=$shopId")
                            }

                            override fun onFailed(errorCode: String?, errorMessage: String?) {
                                CoreLogger.w(
                                    TAG,
                                    "ali push shop tag unbind failed shopId=$shopId code=$errorCode, message=$errorMessage"
                                )
                            }
                        }
                    )
                }.onFailure { error ->
                    CoreLogger.w(TAG, "ali push shop tag unbind exception: ${error.message ?: ""}")
                }
            }
        }
    }
}
