package com.selvero.xyxpos.testing

import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.selvero.xyxpos.core.print.persistence.PrintQueueTaskStore
import com.selvero.xyxpos.core.print.service.CorePrintBackgroundService
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.PrinterConnectionConfig
import com.selvero.xyxpos.core.print.model.PrinterDeviceConfig
import com.selvero.xyxpos.core.print.model.PrinterOutputType
import com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory
import com.selvero.xyxpos.setting.bean.printer.PrinterConnectionMethodOption
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import standin.printer.EscPosPrinterStandIn

/**
 * The shop's receipt printer in a run: an [EscPosPrinterStandIn] on a free port of 127.0.0.1, saved in the app the
 * way the settings' printer dialog saves a network printer (PrinterConfigDialogStateFactory: a receipt printer on
 * Ethernet with the typed IP, the front-desk scene's default documents, and with [kitchen] the kitchen scene
 * switched on; CorePrintCoordinatorStore.saveDevice under the shop's scope, into the Room printer config). The
 * dialog fixes the port at 9100; the stand-in listens on a free one, so the saved connection names that port.
 *
 * Call it behind the licence (after ActivatedDevice.setUp); stop the returned printer in `finally`.
 */
object ReceiptPrinter {
    fun start(context: Context, kitchen: Boolean = true): Pair<EscPosPrinterStandIn, PrinterDeviceConfig> {
        val printer = EscPosPrinterStandIn(0, File.createTempFile("escpos-", ".bin"))
        printer.start()
        val form = PrinterConfigDialogStateFactory.create(PrinterOutputType.RECEIPT).let {
            PrinterConfigDialogStateFactory.changeConnectionMethod(it, PrinterConnectionMethodOption.ETHERNET)
        }.let { it.copy(printerName = "Counter", printerIp = "127.0.0.1", kitchenScene = it.kitchenScene.copy(enabled = kitchen)) }
        val device = PrinterConfigDialogStateFactory.toDevice(context, form).let {
            it.copy(connection = PrinterConnectionConfig.Tcp("127.0.0.1", printer.port()))
        }
        runBlocking(Dispatchers.IO) {
            val token = ShopDataScope.captureToken()
            CorePrintCoordinatorStore.get().saveDevice(device) { ShopDataScope.requireUnchanged(token) }
        }
        return printer to device
    }

    /** What the printer received so far, as the receipt text (GBK, the app's receipt charset). */
    fun text(printer: EscPosPrinterStandIn): String = String(printer.receivedBytes(), charset("GBK"))

    /**
     * Android runs the job the app scheduled for its print queue (CorePrintBackgroundService through
     * JobScheduler); Robolectric's JobScheduler only keeps it, so the test plays the system: for the scheduled
     * job, the service handles the work of each queued task on a worker thread.
     */
    fun runScheduledPrintJobs(app: Application) {
        val scheduler = app.getSystemService(JobScheduler::class.java)!!
        assertTrue(scheduler.allPendingJobs.any { it.service.className == CorePrintBackgroundService::class.java.name })
        val tasks = PrintQueueTaskStore.loadAll()
        assertTrue("no queued print task", tasks.isNotEmpty())
        val handleWork = CorePrintBackgroundService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }
        tasks.forEach { task ->
            val work = Intent(app, CorePrintBackgroundService::class.java).putExtra("print_queue_id", task.queueId)
            val service = Robolectric.buildService(CorePrintBackgroundService::class.java, work).create().get()
            ActivatedDevice.drive(30_000) { handleWork.invoke(service, work) }
        }
    }
}
