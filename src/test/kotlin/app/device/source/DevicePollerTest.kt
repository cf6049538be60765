/*
 * Drives DevicePoller with a fetcher that blocks on deferreds fed through a channel, so each test
 * decides when each fetch finishes and in which order. The poller writes into the devices, busy
 * and selected flows and reports serials through onSerial, and the tests read all of these back.
 */
package app.device.source

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform.ANDROID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DevicePollerTest {
    /**
     * The empty handler receives uncaught exceptions from the poller's coroutines, so a failing
     * fetch is not passed to the thread's default handler.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, _ -> })
    private val devices = MutableStateFlow<List<ConnectedDevice>>(emptyList())
    private val busy = MutableStateFlow(false)
    private val selected = MutableStateFlow<ConnectedDevice?>(null)
    /**
     * onSerial is called from Default threads, hence the synchronized access.
     */
    private val serials = mutableListOf<String>()

    /** Each fetch waits for the next answer handed to it, in the order the fetches started. */
    private val answers = Channel<CompletableDeferred<List<ConnectedDevice>>>(Channel.UNLIMITED)
    private val poller = DevicePoller(
        scope, devices, busy, selected,
        fetcher = object : ConnectedDeviceProvider {
            // Suspends until the test queues an answer, then until the test completes it.
            override suspend fun listConnectedDevices(): List<ConnectedDevice> = answers.receive().await()
        },
        onSerial = { synchronized(serials) { serials += it } },
    )

    @AfterEach
    fun stop() = scope.cancel()

    private fun device(serial: String) = ConnectedDevice(serial, "device", ANDROID)

    @Test
    fun `an older result arriving after a newer one is dropped`() = runBlocking {
        val first = CompletableDeferred<List<ConnectedDevice>>()
        val second = CompletableDeferred<List<ConnectedDevice>>()
        poller.refresh()
        answers.send(first)
        // Waiting for busy ensures the first fetch is in flight before the second refresh starts,
        // so the two overlap.
        withTimeout(5_000) { busy.first { it } }
        poller.refresh()
        answers.send(second)

        second.complete(listOf(device("NEW")))
        withTimeout(5_000) { devices.first { it.isNotEmpty() } }
        // The first, older fetch finishes last; its OLD list must not replace the devices, change
        // the selection or reach onSerial.
        first.complete(listOf(device("OLD")))
        withTimeout(5_000) { busy.first { !it } }

        assertEquals(listOf(device("NEW")), devices.value)
        assertEquals(device("NEW"), selected.value)
        assertEquals(listOf("NEW"), synchronized(serials) { serials.toList() })
    }

    @Test
    fun `busy clears after a refresh whose fetch throws`() = runBlocking {
        val failing = CompletableDeferred<List<ConnectedDevice>>()
        poller.refresh()
        answers.send(failing)
        withTimeout(5_000) { busy.first { it } }

        // The failure must still clear busy and leave the devices flow untouched.
        failing.completeExceptionally(IllegalStateException("adb died"))
        withTimeout(5_000) { busy.first { !it } }
        assertEquals(emptyList<ConnectedDevice>(), devices.value)
    }
}
