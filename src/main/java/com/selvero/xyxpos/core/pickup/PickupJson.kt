/*
 * Turns JSON strings into the pickup model objects using fastjson. Each parser calls
 * JSON.parseObject on its raw text and copies named fields into a constructor. Nested values are
 * read as text and passed to the matching parser: a screen's config, an order's fact, and a
 * snapshot's screens and rules. That way every depth applies the same defaults. Missing numbers
 * come back as 0 and missing booleans as false from the getXxxValue getters, and text fields go
 * through the private text helper so they become empty strings. Enum fields go through valueOf,
 * which throws on names it does not know.
 */
package com.selvero.xyxpos.core.pickup

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

object PickupJson {
    /**
     * Absent counters and timestamps become 0, and lastAction stays null when its key is missing,
     * but any value present that is not a PickupAction name throws.
     */
    fun fact(raw: String): PickupFact {
        val value = JSON.parseObject(raw)
        return PickupFact(
            shopId = value.getLongValue("shopId"),
            orderId = value.getLongValue("orderId"),
            version = value.getLongValue("version"),
            callCount = value.getIntValue("callCount"),
            lastCalledAt = value.getLongValue("lastCalledAt"),
            collectedAt = value.getLongValue("collectedAt"),
            manuallyReadyAt = value.getLongValue("manuallyReadyAt"),
            operatorId = value.text("operatorId"),
            operatorName = value.text("operatorName"),
            sourceSn = value.text("sourceSn"),
            operatorSn = value.text("operatorSn"),
            commandId = value.text("commandId"),
            lastAction = value.getString("lastAction")?.let(PickupAction::valueOf),
        )
    }

    /**
     * Here the action is required: a missing key becomes an empty string through text, and valueOf
     * on that throws IllegalArgumentException.
     */
    fun command(raw: String): PickupCommand {
        val value = JSON.parseObject(raw)
        return PickupCommand(
            id = value.text("id"),
            orderId = value.getLongValue("orderId"),
            action = PickupAction.valueOf(value.text("action")),
            operatorId = value.text("operatorId"),
            operatorName = value.text("operatorName"),
            operatorSn = value.text("operatorSn"),
        )
    }

    fun screen(raw: String): PickupScreenConfig {
        val value = JSON.parseObject(raw)
        // A missing layout falls back to FULL and a missing language to the string ENGLISH, while
        // displayMinutes becomes 0 when absent.
        return PickupScreenConfig(
            sn = value.text("sn"),
            name = value.text("name"),
            enabled = value.getBooleanValue("enabled"),
            layout = PickupLayout.valueOf(value.getString("layout") ?: PickupLayout.FULL.name),
            language = value.getString("language") ?: "ENGLISH",
            voice = value.getBooleanValue("voice"),
            displayMinutes = value.getIntValue("displayMinutes"),
        )
    }

    /**
     * Each array element is written back to a string and parsed again by screen, so list items get
     * the same defaults as a single screen.
     */
    fun screens(raw: String): List<PickupScreenConfig> =
        JSON.parseArray(raw).map { screen(JSON.toJSONString(it)) }

    fun localScreen(raw: String): PickupLocalScreen =
        JSON.parseObject(raw).let {
            // The config is read back as text with getString and handed to screen, so it gets the
            // same defaults as a top-level screen.
            PickupLocalScreen(
                shopId = it.getLongValue("shopId"),
                sn = it.text("sn"),
                config = screen(it.getString("config")),
            )
        }

    fun rules(raw: String): PickupRules {
        val value = JSON.parseObject(raw)
        // getInteger returns null for a missing key, so each default applies only when the field
        // is absent, not when it is 0: 3 hours, NO_CALL, 60 minutes and 2 voice calls. Each
        // supported order type is cast to String, so an entry that is not a string throws.
        return PickupRules(
            deptId = value.getLongValue("deptId"),
            supportedOrderTypes = value.getJSONArray("supportedOrderTypes")
                ?.map { it as String }
                ?: emptyList(),
            displayTimeRangeHours = value.getInteger("displayTimeRangeHours") ?: 3,
            autoCallRule = value.getString("autoCallRule") ?: "NO_CALL",
            orderTimeoutMinutes = value.getInteger("orderTimeoutMinutes") ?: 60,
            voiceCallTimes = value.getInteger("voiceCallTimes") ?: 2,
        )
    }

    fun call(raw: String): PickupCall {
        val value = JSON.parseObject(raw)
        return PickupCall(
            id = value.text("id"),
            shopId = value.getLongValue("shopId"),
            orderId = value.getLongValue("orderId"),
            takeNo = value.text("takeNo"),
            createdAt = value.getLongValue("createdAt"),
            times = value.getIntValue("times"),
            splitSequence = value.getIntValue("splitSequence"),
            deskName = value.text("deskName"),
            orderSn = value.text("orderSn"),
        )
    }

    fun snapshot(raw: String): PickupSnapshot {
        val value = JSON.parseObject(raw)
        // The orders array is mapped with no null fallback, so a snapshot needs it, and each order
        // is serialized again and parsed by order.
        return PickupSnapshot(
            shopId = value.getLongValue("shopId"),
            orders = value.getJSONArray("orders")
                .map { order(JSON.toJSONString(it)) },
            screens = screens(value.getString("screens")),
            rules = rules(value.getString("rules")),
            connected = value.getBooleanValue("connected"),
            updatedAt = value.getLongValue("updatedAt"),
            captureId = value.getLongValue("captureId"),
            rulesAvailable = value.getBooleanValue("rulesAvailable"),
        )
    }

    private fun order(raw: String): PickupOrder {
        val value = JSON.parseObject(raw)
        return PickupOrder(
            orderId = value.getLongValue("orderId"),
            takeNo = value.text("takeNo"),
            orderType = value.text("orderType"),
            createdAt = value.getLongValue("createdAt"),
            ready = value.getBooleanValue("ready"),
            readyAt = value.getLongValue("readyAt"),
            dishes = value.getJSONArray("dishes").map { item ->
                val dish = item as JSONObject
                PickupDish(
                    id = dish.getLongValue("id"),
                    name = dish.text("name"),
                    quantity = dish.text("quantity"),
                    specification = dish.text("specification"),
                    ingredients = dish.text("ingredients"),
                    practices = dish.text("practices"),
                    weightDishes = dish.getBooleanValue("weightDishes"),
                    unitName = dish.text("unitName"),
                )
            },
            fact = fact(value.getString("fact")),
            completedDishes = value.getIntValue("completedDishes"),
            hasKitchenState = value.getBooleanValue("hasKitchenState"),
            lastKitchenCompletionAt = value.getLongValue("lastKitchenCompletionAt"),
            manualReadyAllowed = value.getBooleanValue("manualReadyAllowed"),
            completionEventKey = value.text("completionEventKey"),
            orderSource = value.text("orderSource"),
            splitSequence = value.getIntValue("splitSequence"),
            deskName = value.text("deskName"),
            orderSn = value.text("orderSn"),
        )
    }

    fun kdsPreferences(raw: String): PickupKdsPreferences {
        val value = JSON.parseObject(raw)
        val rule = value.getString("lastAutoRule") ?: "ORDER_READY"
        // lastAutoRule defaults to ORDER_READY and must be ORDER_READY or DISH_READY; any other
        // value throws with the raw text in the message.
        require(rule in setOf("ORDER_READY", "DISH_READY")) {
            "KDS_PICKUP_RULE_INVALID raw=$raw"
        }
        // Every screen serial must be a non-blank string or require throws, duplicates collapse in
        // toSet, and a missing array gives an empty set.
        val screens = value.getJSONArray("screenSns")
            ?.map { item ->
                require(item is String && item.isNotBlank()) {
                    "KDS_PICKUP_SCREEN_INVALID raw=$raw"
                }
                item
            }
            ?.toSet()
            ?: emptySet()
        return PickupKdsPreferences(
            manualEnabled = value.getBooleanValue("manualEnabled"),
            lastAutoRule = rule,
            screenSns = screens,
        )
    }

    private fun JSONObject.text(name: String): String = getString(name).orEmpty()
}
