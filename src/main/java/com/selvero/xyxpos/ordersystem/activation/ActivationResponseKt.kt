/*
 * Turns an activation JSON body into an ActivationResponse, with checks in a fixed order. An
 * "error" key throws with failureMessage. A "code" or "ok" key goes through
 * CoreResponseBodyParser.requireSuccess. An explicit active=false gives an inactive response with
 * an empty token. Anything else is parsed as an OAuth activation receipt tied to hardwareSn.
 */
package com.selvero.xyxpos.ordersystem.activation

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreDeviceActivationReceipt
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.ordersystem.device.DeviceContractViolationException
import com.selvero.xyxpos.ordersystem.device.VerifiedCurrentDeviceBinding

/**
 * 从服务器返回的结果中，解析出激活相关的信息（访问令牌、激活状态等）。
 * @param body 激活返回的完整结构体。
 * @param failureMessage 处理失败提醒。
 * @param hardwareSn 硬件序列号。
 * @return 激活返回的信息。
 */
internal fun parseActivationResponse(
    body: JSONObject,
    failureMessage: String,
    hardwareSn: String,
): ActivationResponse {
    if (body.containsKey("error")) {
        throw IllegalStateException(failureMessage)
    }
    if (body.containsKey("code") || body.containsKey("ok")) {
        CoreResponseBodyParser.requireSuccess(body.toJSONString())
    }
    // Only a Boolean false matches here; a missing "active" key falls through to receipt parsing.
    if (body["active"] == false) {
        return ActivationResponse(
            active = false,
            accessToken = "",
            verifiedBinding = null,
        )
    }
    // Argument and state errors from receipt parsing are rethrown as
    // DeviceContractViolationException carrying failureMessage.
    val activationReceipt = try {
        CoreDeviceActivationReceipt.fromOAuth(
            body = body,
            hardwareSn = hardwareSn,
        )
    } catch (throwable: IllegalArgumentException) {
        // 解析激活返回失败，抛出设备合同异常。
        throw DeviceContractViolationException(failureMessage, throwable)
    } catch (throwable: IllegalStateException) {
        // 解析激活返回失败，抛出设备合同异常。
        throw DeviceContractViolationException(failureMessage, throwable)
    }
    return ActivationResponse(
        active = true,
        accessToken = activationReceipt.accessToken,
        verifiedBinding = VerifiedCurrentDeviceBinding.fromActivation(activationReceipt),
        expiresInSeconds = activationReceipt.expiresInSeconds,
    )
}
