/*
 * Checks that a LAN peer is reachable and in the same sync scope, using one JSON line each way.
 * request sends a random id, the target sn and the local discovery encoding. It then reads a
 * newline-terminated reply within one 3000 ms budget and checks that the reply echoes the id and
 * comes from the target. respond is the answering side: it checks the request and returns reply
 * JSON that echoes the id with the local discovery response.
 */
package com.selvero.xyxpos.sync.core

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.sync.model.SyncDeviceLocation
import com.selvero.xyxpos.sync.model.SyncPeer
import com.selvero.xyxpos.sync.model.isSameSyncScope
import java.net.SocketTimeoutException
import java.util.UUID

object LanDevicePresence {
    const val PREFIX = "pos_presence_v1:"
    /**
     * Limit, in characters, on the reply read before its newline.
     */
    private const val MAX_FRAME = 64 * 1024
    private const val NANOS_PER_MILLISECOND = 1_000_000L
    private const val PRESENCE_REQUEST_TIMEOUT_MILLIS = 3000

    fun request(
        local: SyncPeer,
        target: SyncPeer,
        locations: List<SyncDeviceLocation> = listOf(target.location),
        validate: () -> Unit = {},
        onConnected: (String) -> Unit = {},
    ): JSONObject {
        require(isSameSyncScope(local.profile, target.profile))
        // The random id ties the reply to this request.
        val id = UUID.randomUUID().toString()
        val payload = JSONObject()
        payload.put("id", id)
        payload.put("target", target.profile.sn)
        payload.put(
            "requester",
            String(LanMessageCodec.encodeDiscovery(local.profile, local.location), Charsets.UTF_8),
        )
        // Connecting, writing and reading share one overall time budget.
        val startedAt = System.nanoTime()
        // Connecting uses the same 3000 ms, so time spent here is subtracted from the read budget
        // below.
        return LanAddressConnector.connect(
            locations = locations,
            timeoutMillis = PRESENCE_REQUEST_TIMEOUT_MILLIS,
            validate = validate,
            context = "local=${local.profile.sn} target=${target.profile.sn} shopId=${local.profile.shopId}",
        ).use { socket ->
            socket.getOutputStream().bufferedWriter().apply {
                write(PREFIX + payload.toJSONString())
                newLine()
                flush()
            }
            // Example: if connecting and writing took 2999.4 ms, 600_000 ns remain.
            val remainingNanos =
                PRESENCE_REQUEST_TIMEOUT_MILLIS * NANOS_PER_MILLISECOND - (System.nanoTime() - startedAt)
            if (remainingNanos <= 0) throw SocketTimeoutException("设备连通探测总预算已用尽")
            // Rounds up to whole milliseconds, so 600_000 ns becomes 1 ms rather than 0, which
            // Socket treats as no timeout.
            socket.soTimeout = ((remainingNanos + NANOS_PER_MILLISECOND - 1) / NANOS_PER_MILLISECOND).toInt()
            val reader = socket.getInputStream().bufferedReader()
            val response = StringBuilder()
            // End of stream before a newline throws IllegalStateException, and so does a reply
            // longer than MAX_FRAME characters.
            while (true) {
                val read = reader.read()
                check(read >= 0) { "设备连通探测未返回完整响应" }
                if (read == '\n'.code) break
                check(response.length < MAX_FRAME) { "设备连通响应过大" }
                response.append(read.toChar())
            }
            val answer = JSON.parseObject(response.toString())
            check(answer.getString("id") == id)
            val peer = LanMessageCodec.decodeDiscoveryResponse(answer.getString("peer"))
            // The reply must come from the requested sn, and that peer must share the local scope.
            check(peer.profile.sn == target.profile.sn && isSameSyncScope(local.profile, peer.profile))
            // Runs again after the exchange, so a scope change during the read fails the probe.
            validate()
            onConnected(socket.inetAddress.hostAddress ?: "")
            answer
        }
    }

    fun respond(body: String, local: SyncPeer): String {
        // removePrefix leaves the body unchanged when the prefix is absent, so a bare JSON body is
        // also parsed.
        val request = JSON.parseObject(body.removePrefix(PREFIX))
        val requester = LanMessageCodec.decodeDiscovery(request.getString("requester"))
        // Throws IllegalArgumentException for requesters outside the local scope and for requests
        // aimed at another sn.
        require(isSameSyncScope(local.profile, requester.requester.profile))
        require(request.getString("target") == local.profile.sn)
        val response = JSONObject()
        response.put("id", request.getString("id"))
        response.put("peer", String(LanMessageCodec.encodeDiscoveryResponse(local), Charsets.UTF_8))
        return response.toJSONString()
    }
}
