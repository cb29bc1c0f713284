package com.selvero.xyxpos.testing

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import com.selvero.xyxpos.sync.model.SyncDeviceType
import standin.backend.BackendStandIn
import standin.printer.EscPosPrinterStandIn
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app as Android does (PosApplication.onCreate, then the launcher PermissionActivity) in Robolectric,
 * with the backend and printer stand-ins on 127.0.0.1, prints the texts on screen and writes a PNG:
 *   ./run-app.sh            a fresh device: reaches the activation screen, "not activated"
 *   ./run-app.sh pos        a POS device behind the licence check (state a real activation leaves, see
 *                           ActivatedDevice, with the shop's master data imported from the backend stand-in),
 *                           started with the backend not reachable: staff login
 */
object LaunchApp {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("pos.launch", args.firstOrNull() ?: "fresh")
        StandIns.configure()
        val result = JUnitCore().run(LaunchProbe::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
class LaunchProbe {
    @Test
    fun launch() {
        val mode = System.getProperty("pos.launch") ?: "fresh"
        require(mode == "fresh" || mode == "pos") { "usage: run-app.sh [pos]" }
        val out = File(System.getProperty("pos.out") ?: "target")
        val backend = BackendStandIn(StandIns.backendPort).start()
        val printer = EscPosPrinterStandIn(0, File(out, "printer-standin.bin")).apply { start() }
        try {
            TestDevice.prepare(AppDriver.app)
            if (mode == "pos") ActivatedDevice.setUp(AppDriver.app, backend, SyncDeviceType.POS, backendReachable = false)
            var activity = AppDriver.launch(AppDriver.launcherIntent(), millis = 8_000, left = ::printScreen)
            // a fresh device asks for a language before it shows its activation state: choose one, as a user would
            if (mode == "fresh" && AppDriver.screenTexts(activity).any { it.trim() == FIRST_INSTALL_LANGUAGE }) {
                printScreen(activity)
                println("--- tap \"$FIRST_INSTALL_LANGUAGE\" ---")
                check(AppDriver.tap(FIRST_INSTALL_LANGUAGE)) { "nothing to tap" }
                activity = AppDriver.follow(activity, millis = 8_000, left = ::printScreen)
            }
            printScreen(activity)
            println("--- backend stand-in (reachable=${backend.isReachable}) received ---")
            backend.requests().forEach(::println)
            println("screenshot: ${Screenshots.capture(File(out, "launch-$mode.png")).absolutePath}")
        } finally {
            printer.stop()
            backend.stop()
        }
    }

    private fun printScreen(activity: android.app.Activity) {
        println("--- screen of ${activity.javaClass.name} ---")
        AppDriver.screenTexts(activity).forEach(::println)
    }

    private companion object {
        const val FIRST_INSTALL_LANGUAGE = "English"
    }
}
