/*
 * Stores each shop's voice-call settings, speaks queue calls and prints queue tickets, all tied to
 * a ShopDataScopeToken. Preference keys end in the token's shop id, so each shop keeps its own
 * switch and language. Loading and printing run on the IO dispatcher and call
 * ShopDataScope.requireUnchanged after their reads. Speaking and printing both skip or reject a
 * ticket whose shopId differs from the token's.
 */
package com.selvero.xyxpos.pos.diningqueue

import android.content.Context

import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.diningqueue.DiningQueueConfig
import com.selvero.xyxpos.core.diningqueue.DiningQueueReceiptShopInfo
import com.selvero.xyxpos.core.diningqueue.DiningQueueTicket
import com.selvero.xyxpos.core.language.AppLanguage
import com.selvero.xyxpos.core.language.LanguageManager
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import com.selvero.xyxpos.core.print.model.PrinterSceneType
import com.selvero.xyxpos.core.print.request.DiningQueueReceiptPayload
import com.selvero.xyxpos.core.print.request.PrintRequest
import com.selvero.xyxpos.core.speech.AruzeSpeechManager
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter

import java.util.Date
import java.util.TimeZone
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun voicePrefs(context: Context) =
    context.getSharedPreferences("dining_queue_voice", Context.MODE_PRIVATE)

/**
 * A shop with nothing stored loads as disabled. A missing or unknown language name falls back to
 * the app's current language.
 */
suspend fun loadDiningQueueVoice(
    context: Context,
    token: ShopDataScopeToken
): DiningQueueVoice = withContext(Dispatchers.IO) {
    with(voicePrefs(context)) {
        val language = getString("language:${token.shopId}", null)
        val enabled = getBoolean("enabled:${token.shopId}", false)
        ShopDataScope.requireUnchanged(token)
        DiningQueueVoice(
            enabled,
            AppLanguage.entries.firstOrNull { it.name == language } ?: LanguageManager.getCurrentLanguage(context)
        )
    }
}

suspend fun saveDiningQueueVoice(
    context: Context,
    token: ShopDataScopeToken,
    voice: DiningQueueVoice
): Unit = withContext(Dispatchers.IO) {
    val preferences = voicePrefs(context)
    // A null language makes putString drop the key, so the next load falls back to the current app
    // language. apply writes in the background.
    ShopDataScope.withUnchanged(token) {
        preferences.edit()
            .putBoolean("enabled:${token.shopId}", voice.enabled)
            .putString("language:${token.shopId}", voice.language?.name)
            .apply()
    }
}

fun speakDiningQueueCall(
    token: ShopDataScopeToken,
    ticket: DiningQueueTicket,
    announcementText: String?,
    voice: DiningQueueVoice
) {
    // Nothing is spoken when voice is off, the ticket belongs to another shop, or no language is
    // set. Without announcement text, the ticket number is read out.
    if (!voice.enabled || ticket.shopId != token.shopId) return
    val language = voice.language ?: return
    AruzeSpeechManager.speakDiningQueue(
        announcementText ?: ticket.number,
        language,
        token
    )
}

suspend fun printDiningQueueTicket(
    token: ShopDataScopeToken,
    ticket: DiningQueueTicket,
    config: DiningQueueConfig?,
    receiptShopInfo: DiningQueueReceiptShopInfo?
): Boolean = withContext(Dispatchers.IO) {
    // A ticket from another shop fails this require with IllegalArgumentException before any
    // payload is built.
    require(ticket.shopId == token.shopId)
    ShopDataScope.requireUnchanged(token)
    // Shop info supplied for another shop is ignored and loaded again for this token.
    val shop = receiptShopInfo
        ?.takeIf { it.shopId == token.shopId }
        ?: DiningQueueReceiptShopInfo.load(token, ticket)
    // The queue group is matched on ticket.queueId; with no match, minPeople and maxPeople are
    // sent as null.
    val queue = config?.groups?.firstOrNull { it.id == ticket.queueId }
    // The time zone comes from the config rule first, then the shop, then the device default. For
    // example, a null config with a shop zone set prints issuedAt in the shop's zone.
    val zoneId = config?.rules?.timeZone ?: shop?.timeZone
    val zone = zoneId?.let(TimeZone::getTimeZone) ?: TimeZone.getDefault()
    // A blank ticket note is sent as null.
    val payload = DiningQueueReceiptPayload(
        shopName = shop?.name.orEmpty(),
        shopAddress = shop?.address,
        shopPhone = shop?.phone,
        queueName = ticket.queueName,
        minPeople = queue?.minPeople,
        maxPeople = queue?.maxPeople,
        number = ticket.number,
        guests = ticket.guests,
        contactPhone = ticket.phone,
        ahead = ticket.issuedAheadForDisplay(),
        issuedAt = CoreDateTimeFormatter.formatInTimeZone(
            Date(ticket.issuedAt),
            "MM/dd HH:mm:ss",
            zone
        ),
        closingTime = shop?.closingTime,
        merchantNote = config?.rules?.ticketNote?.trim()?.takeIf { it.isNotEmpty() }
    )
    // Returns the coordinator's enqueue result, and each call gets a fresh random request id.
    CorePrintCoordinatorStore.get().enqueuePrintRequest(
        PrintRequest(
            requestId = UUID.randomUUID().toString(),
            documentType = PrinterDocumentType.DINING_QUEUE,
            sceneType = PrinterSceneType.CASHIER,
            payload = payload.encode()
        ),
        token.shopId,
        token
    )
}
