/*
 * Runs the USB printer setup for one request: the user first picks a printer type for the
 * unidentified device, then edits a printer config form and saves it through
 * UsbPrinterSetupRepository. Picking a type and both save actions go through an authorized
 * operation whose id depends on the local device type. The form, the submitting flag and the KDS
 * auto-print values are all remembered per request, so a new request starts clean. A successful
 * save dismisses the request from UsbPrinterSetupRequests.queue, and a failed save logs the error
 * and shows a notice.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import com.selvero.xyxpos.core.R as CoreR
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.device.BackendDeviceType
import com.selvero.xyxpos.core.data.permission.usesDeviceSettingsAuthorization
import com.selvero.xyxpos.core.kds.KdsPrinterSettingsStore
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequest
import com.selvero.xyxpos.core.print.usb.UsbPrinterSetupRequests
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionDispatcher
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedActionHost
import com.selvero.xyxpos.core.ui.authorization.CoreAuthorizedOperationContent
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.authorization.authorizedOperationStep
import com.selvero.xyxpos.core.ui.authorization.rememberAuthorizedOperation
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.setting.PrinterConfigDialogStateFactory
import com.selvero.xyxpos.setting.R
import com.selvero.xyxpos.setting.UsbPrinterSetupRepository
import com.selvero.xyxpos.setting.bean.printer.PrinterConfigDialogUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * USB 补充配置宿主：为未识别的 USB 打印机选择类型并保存配置。
 */
@Composable
fun UsbPrinterSetupHost(request: UsbPrinterSetupRequest) {
  val context = LocalContext.current
  val scope: CoroutineScope = rememberCoroutineScope()
  // Self-service devices use their own operation id. Every other device type, KDS and cashier
  // included, uses the printer settings id.
  val saveOperationId = if (request.localDeviceType == BackendDeviceType.SELF_SERVICE) {
    "pos_selfSettings"
  } else {
    "pos_settings_printer"
  }
  // Rebuilt for each request. The third lambda returns true only when the local device is a
  // cashier.
  val saveAuthorization = remember(request) {
    CoreAuthorizedActionDispatcher(
      { true },
      ::usesDeviceSettingsAuthorization,
      { request.localDeviceType == BackendDeviceType.CASHIER },
    )
  }
  var form by remember(request) { mutableStateOf<PrinterConfigDialogUiState?>(null) }
  var submitting by remember(request) { mutableStateOf(false) }
  var kdsAutoPrint by remember(request) { mutableStateOf(false) }
  var kdsAutoPrintEdited by remember(request) { mutableStateOf(false) }

  // The submitting check drops repeated taps while a save is running. A blank printer name shows a
  // warning and returns before any coroutine starts.
  fun save(current: PrinterConfigDialogUiState, testPrint: Boolean) {
    if (submitting) return
    if (current.printerName.isBlank()) {
      CoreProminentNoticeManager.showWarning(context.getString(R.string.setting_ui_enter_printer_name_2))
      return
    }
    // This is set before the launch, so both dismiss callbacks ignore close requests until the
    // save finishes.
    submitting = true
    scope.launchIsolated {
      try {
        UsbPrinterSetupRepository.save(
          context,
          request,
          current,
          testPrint,
          kdsAutoPrintEdited,
        )
        CoreProminentNoticeManager.showSuccess(
          context.getString(
            if (testPrint) CoreR.string.core_common_test_print_queued else R.string.setting_ui_printer_saved,
          ),
        )
        UsbPrinterSetupRequests.queue.dismiss(request)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        CoreLogger.e(
          "UsbPrinterSetup",
          "USB补充配置失败 request=$request state=$current test=$testPrint",
          e,
        )
        // Failure text taken from the request error is preferred, with a generic message as the
        // fallback.
        CoreProminentNoticeManager.showError(
          requestFailureTextOrNull(e)?.resolve(context)
            ?: context.getString(R.string.setting_ui_printer_operation_failed),
        )
      } finally {
        // Resetting this in finally leaves the form usable again after an error.
        submitting = false
      }
    }
  }

  // For KDS devices, the stored auto-print flag is read on the IO dispatcher. If the form already
  // exists, it is patched only while the user has not changed the toggle, so a late load never
  // overwrites their choice. If the form is still null, the value is applied when the form is
  // created.
  CoreLaunchedEffect(request) {
    if (request.localDeviceType == BackendDeviceType.KDS) {
      kdsAutoPrint = withContext(Dispatchers.IO) {
        KdsPrinterSettingsStore.autoPrintOrder(context, request.token)
      }
      if (!kdsAutoPrintEdited) {
        form = form?.copy(kdsAutoPrintOrder = kdsAutoPrint)
      }
    }
  }

  CoreAuthorizedActionHost(saveAuthorization) {
    val saveOperation = rememberAuthorizedOperation(saveOperationId, request)
    val current = form
    // A null form means no printer type has been chosen yet, so the type dialog is shown.
    if (current == null) {
      UsbPrinterTypeDialog(
        request.device,
        request.localDeviceType == BackendDeviceType.CASHIER,
        {
          if (!submitting) {
            UsbPrinterSetupRequests.queue.dismiss(request)
          }
        },
      ) { printerType ->
        saveOperation.begin {
          form = PrinterConfigDialogStateFactory.fromUnidentifiedUsb(
            request,
            printerType,
          ).copy(kdsAutoPrintOrder = kdsAutoPrint)
        }
      }
    } else {
      CoreAuthorizedOperationContent(saveOperation) {
        PrinterConfigDialog(
          current,
          {
            if (!submitting) {
              UsbPrinterSetupRequests.queue.dismiss(request)
            }
          },
          {
            if (!submitting) {
              // The edited flag is set only when the toggle really changes. It is passed to the
              // repository save and also stops the KDS load from replacing the value.
              if (it.kdsAutoPrintOrder != current.kdsAutoPrintOrder) {
                kdsAutoPrintEdited = true
              }
              form = it
            }
          },
          {},
          authorizedOperationStep(saveOperationId, request) { save(current, true) },
          authorizedAction(saveOperationId, request) { save(current, false) },
        )
      }
    }
  }
}
