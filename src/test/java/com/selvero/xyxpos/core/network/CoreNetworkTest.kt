/*
 * Checks CoreNetwork's parsing of the backend envelope, how request failures are mapped and
 * classified, the built-in and configured base URLs, and log redaction. Each test instance starts
 * its own BackendStandIn and stops it after the test. service() calls CoreNetwork.init with the
 * given base URL before createService, so every request goes to the address passed last. Failures
 * are examined by walking the cause chain to the first CoreNetworkException.
 */
package com.selvero.xyxpos.core.network

import android.net.ConnectivityManager
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.order.canRetryBackendProjectionFailure
import com.selvero.xyxpos.core.data.goods.GoodsInventoryStockStrategy
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryUpdateType
import com.selvero.xyxpos.core.data.goods.GoodsManageApiService
import com.selvero.xyxpos.core.log.CoreLogRedactor
import com.selvero.xyxpos.ordersystem.activation.ActivationRequestFailurePolicy
import com.selvero.xyxpos.testing.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.backend.BackendStandIn
import java.math.BigDecimal
import java.net.ServerSocket

/** The backend envelope, request failures and the address setting, through CoreNetwork as the app sets it up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreNetworkTest {
    /**
     * Port 0 lets the system choose a free port; baseUrl() reports the address actually bound.
     */
    private val backend = BackendStandIn(0).start()

    @After
    fun stop() = backend.stop()

    private fun service(baseUrl: String): BaseApiService {
        CoreNetwork.init(ApplicationProvider.getApplicationContext(), CoreNetworkConfig(baseUrl = baseUrl))
        return CoreNetwork.createService(BaseApiService::class.java)
    }

    /**
     * Returns the thrown error. If the call returns normally, fail throws AssertionError, and the
     * explicit throw gives the function no path that ends without a value.
     */
    private fun failureOf(call: () -> Unit): Throwable {
        try {
            call()
        } catch (error: Throwable) {
            return error
        }
        fail("request did not fail")
        throw AssertionError()
    }

    @Test
    fun envelopeIsParsedAndFailureEnvelopeRefused() {
        // Code 0 is accepted, and body exposes the parsed JSON, here data.id 7.
        val ok = CoreResponseBodyParser.requireSuccess("""{"code":0,"ok":true,"data":{"id":7},"msg":"done"}""")
        assertEquals(7, ok.body.getJSONObject("data").getIntValue("id"))
        // Code 1 is refused with CoreApiBusinessException.
        val refused = failureOf { CoreResponseBodyParser.requireSuccess("""{"code":1,"data":"bad_credentials"}""") }
        assertTrue(refused is CoreApiBusinessException)
        // Text that is not JSON, such as "<html>", maps to errorType PARSE.
        val unreadable = failureOf { CoreResponseBodyParser.parse("<html>") } as CoreNetworkException
        assertEquals(CoreNetworkErrorType.PARSE, unreadable.errorType)
        // data false is refused even with code 0; only the fact that it throws is checked.
        failureOf { CoreResponseBodyParser.requireBooleanSuccess("""{"code":0,"ok":true,"data":false}""") }
    }

    @Test
    fun refusedLicenceCallIsAnHttpErrorReadAsNotActivated() {
        // The backend refuses this activation POST with 401. It maps to errorType HTTP with code
        // 401, and ActivationRequestFailurePolicy reads it as inactive. The request log, with
        // queries cut off by substringBefore, holds exactly that one POST.
        val error = failureOf { service(backend.baseUrl()).checkDeviceActiveStatus("SN-1", "mobile").blockingFirst() }
        val mapped = generateSequence(error) { it.cause }.filterIsInstance<CoreNetworkException>().first()
        assertEquals(CoreNetworkErrorType.HTTP, mapped.errorType)
        assertEquals(401, mapped.code)
        assertTrue(ActivationRequestFailurePolicy.shouldTreatAsInactive(error))
        assertEquals(listOf("POST " + BackendStandIn.ACTIVATION_PATH), backend.requests().map { it.substringBefore('?') })
    }

    @Test
    fun typedBodyIsSentAsJson() {
        service(backend.baseUrl())
        // The request is sent, the stored body is read back from backend.data() by field name,
        // rebuilt and compared with equals, which checks the JSON field names and enum names
        // round-trip.
        val request = GoodsInventoryUpdateRequest(3, 42, GoodsInventoryUpdateType.SPECIFICATION, GoodsInventoryStockStrategy.NORMAL, BigDecimal("5"))
        CoreNetwork.createService(GoodsManageApiService::class.java).setInventory(request).blockingGet().close()
        val sent = backend.data().getJSONArray("inventoryUpdates").getJSONObject(0)
        assertEquals(request, GoodsInventoryUpdateRequest(sent.getLongValue("deptId"), sent.getLongValue("id"),
            GoodsInventoryUpdateType.valueOf(sent.getString("type")), GoodsInventoryStockStrategy.valueOf(sent.getString("stockStrategy")), sent.getBigDecimal("count")))
    }

    @Test
    fun refusedRequestIsRejectedAndNotRetriedWhileUnreachableIs() {
        val refused = failureOf { service(backend.baseUrl()).checkDeviceActiveStatus("SN-1", "mobile").blockingFirst() }
        // An HTTP refusal is flagged requestRejected and is not retryable. A connection to a port
        // with no listener is retryable.
        assertTrue(generateSequence(refused) { it.cause }.filterIsInstance<CoreNetworkException>().first().requestRejected)
        assertFalse(canRetryBackendProjectionFailure(refused))
        // ServerSocket(0) binds a free port and use closes it again, leaving a local port that
        // refuses connections.
        val closedPort = ServerSocket(0).use { it.localPort }
        val unreachable = failureOf { service("http://127.0.0.1:$closedPort/").checkDeviceActiveStatus("SN-1", "mobile").blockingFirst() }
        assertTrue(canRetryBackendProjectionFailure(unreachable))
    }

    @Test
    fun loopbackBackendIsUsedWithoutANetwork() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        @Suppress("DEPRECATION")
        val network = manager.activeNetworkInfo
        try {
            shadowOf(manager).setDefaultNetworkActive(false)
            shadowOf(manager).setActiveNetworkInfo(null)
            CoreConnectivityMonitor.refresh(context)
            assertEquals(false, CoreConnectivityMonitor.state.value.connected)
            CoreNetwork.init(context, CoreNetworkConfig(baseUrl = backend.baseUrl(), businessInterceptors = listOf(CoreBackendConnectivityInterceptor())))
            assertTrue(CoreOnlineCapability.canUseBackend())
            failureOf { CoreNetwork.createService(BaseApiService::class.java).checkDeviceActiveStatus("SN-1", "mobile").blockingFirst() }
            assertEquals(listOf("POST " + BackendStandIn.ACTIVATION_PATH), backend.requests().map { it.substringBefore('?') })
        } finally {
            shadowOf(manager).setDefaultNetworkActive(true)
            shadowOf(manager).setActiveNetworkInfo(network)
            CoreConnectivityMonitor.refresh(context)
        }
    }

    @Test
    fun unreachableBackendIsAConnectErrorNotInactive() {
        // A refused connection maps to CONNECT and is not read as an inactive device, unlike the
        // 401 above.
        val closedPort = ServerSocket(0).use { it.localPort }
        val error = failureOf { service("http://127.0.0.1:$closedPort/").checkDeviceActiveStatus("SN-1", "mobile").blockingFirst() }
        val mapped = generateSequence(error) { it.cause }.filterIsInstance<CoreNetworkException>().first()
        assertEquals(CoreNetworkErrorType.CONNECT, mapped.errorType)
        assertFalse(ActivationRequestFailurePolicy.shouldTreatAsInactive(error))
    }

    @Test
    fun addressSettingReplacesTheBuiltInBaseUrl() {
        // clearProperty returns the previous value, which is restored after defaultBaseUrl is read
        // without it. That yields the built-in URL for comparison.
        val builtIn = System.clearProperty("com.selvero.xyxpos.env").let { saved ->
            try { PosNetworkConfig.defaultBaseUrl() } finally { saved?.let { System.setProperty("com.selvero.xyxpos.env", it) } }
        }
        StandIns.configure()
        // After StandIns.configure, the default base URL is the loopback address on backendPort
        // and no longer the built-in one.
        assertEquals("http://127.0.0.1:${StandIns.backendPort}/", PosNetworkConfig.defaultBaseUrl())
        assertTrue(builtIn != PosNetworkConfig.defaultBaseUrl())
        assertEquals("pos", PosNetworkConfig.serverPushMqttConfig(ApplicationProvider.getApplicationContext()).mqttPassword)
    }

    @Test
    fun bearerTokenOfAPrintedHeaderMapIsMasked() {
        // Only the Authorization value, scheme and token together, is replaced by ***; other
        // entries stay as printed.
        assertEquals("{Authorization=***, Accept=json}", CoreLogRedactor.redact("{Authorization=Bearer abc.def, Accept=json}"))
    }
}
