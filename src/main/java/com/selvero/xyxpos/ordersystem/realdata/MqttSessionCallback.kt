/*
 * Receives the callbacks of one Paho MqttClient session and passes them on to
 * RealDataMqttRefreshService, but only while that client and identity are still the service's
 * current ones. A lost connection marks MQTT as disconnected in the monitor and asks the service
 * to schedule a reconnect. An arriving message is first checked against the current backend push
 * identity, then decoded by RealDataMqttInboundPolicy and logged, with the pretty-printed payload
 * on debuggable builds. It is then handed to handleRefreshMessage together with this session's
 * shop, topics and receive time. Delivery acknowledgements are ignored.
 */
package com.selvero.xyxpos.ordersystem.realdata

import android.content.pm.ApplicationInfo
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreServerPushConnectionMonitor
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage

/**
 * Holds the values of one session so that later callbacks can be matched against the service's
 * state and logged with the context they were subscribed under.
 */
internal class MqttSessionCallback(
    private val service: RealDataMqttRefreshService,
    private val client: MqttClient,
    private val identity: BackendPushIdentity,
    private val shopId: Long,
    private val mqttClientId: String,
    private val deviceSn: String,
    private val subscriptionTopicsLog: String,
    private val subscriptionTopics: Array<String>
) : MqttCallback {

    override fun connectionLost(cause: Throwable?) {
        // The client is compared by reference and the identity by equality. A callback from a
        // client the service has already replaced must not schedule a reconnect over the newer
        // session.
        if (service.mqttClient !== client || service.mqttIdentity != identity) {
            CoreLogger.i(
                "RealDataMqttRefreshService",
                "ignore mqtt connectionLost from stale trusted identity"
            )
            return
        }
        CoreLogger.e(
            "RealDataMqttRefreshService",
            "stage=mqtt_connection_lost shopId=$shopId clientId=$mqttClientId deviceSn=$deviceSn topics=$subscriptionTopicsLog reconnectAttempts=${service.reconnectAttempts}",
            cause
        )
        CoreServerPushConnectionMonitor.updateMqttConnected(false)
        service.scheduleMqttReconnect()
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        // The same staleness check as connectionLost runs here, so a message from a replaced
        // session is dropped before any decoding.
        if (service.mqttClient !== client || service.mqttIdentity != identity) {
            CoreLogger.i(
                "RealDataMqttRefreshService",
                "ignore mqtt message from stale client session"
            )
            return
        }
        // The session can still be current while the device identity has changed since connect. In
        // that case the connection is reported down and a fresh connection is requested instead of
        // processing the message.
        if (!BackendPushRolePolicy.isCurrentIdentity(service.applicationContext, identity)) {
            CoreServerPushConnectionMonitor.updateMqttConnected(false)
            CoreLogger.w(
                "RealDataMqttRefreshService",
                "ignore mqtt message because trusted device identity or session changed"
            )
            // The request is posted to the main handler, and preparedShutdown is read when the
            // post runs rather than when it is queued. A shutdown that begins in between therefore
            // suppresses the reconnect.
            service.mainHandler.post {
                if (!service.preparedShutdown) {
                    service.requestPushConnection("mqtt_message_identity_changed")
                }
            }
            return
        }
        // The arrival time is taken before decoding and logging, so handleRefreshMessage receives
        // the time the message was received.
        val receivedAt = System.currentTimeMillis()
        val payloadBytes = message?.payload
        // A null message counts as not retained.
        val isRetained = message?.isRetained ?: false
        val decodeResult = RealDataMqttInboundPolicy.decode(
            payloadBytes,
            isRetained
        )
        val payloadText = decodeResult.payloadText
        // A null payloadText means decode rejected the message. The rejection reason is logged and
        // the message is dropped; bytes is logged as 0 when there is no payload.
        if (payloadText == null) {
            CoreLogger.w(
                "RealDataMqttRefreshService",
                "stage=mqtt_message_ignored reason=${decodeResult.rejectionReason} topic=${topic.orEmpty()} bytes=${payloadBytes?.size ?: 0}"
            )
            return
        }
        val description =
            "stage=mqtt_message_received topic=${topic.orEmpty()} qos=${message?.qos ?: 0} retained=false bytes=${payloadBytes?.size ?: 0}"
        // Only builds with the FLAG_DEBUGGABLE bit set log the full payload, on the network
        // channel; other builds log only topic, qos and size.
        if ((service.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            CoreLogger.network(
                "RealDataMqttRefreshService",
                "$description\npayload=\n${service.toPrettyMqttJson(payloadText)}"
            )
        } else {
            CoreLogger.i("RealDataMqttRefreshService", description)
        }
        service.handleRefreshMessage(
            topic.orEmpty(),
            payloadText,
            subscriptionTopics,
            shopId,
            receivedAt,
            identity
        )
    }

    /**
     * This callback never publishes, so there is nothing to react to.
     */
    override fun deliveryComplete(token: IMqttDeliveryToken?) = Unit
}
