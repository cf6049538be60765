package app.device.source

import ge.devtool.app.model.ConnectedDevice
import ge.devtool.app.model.DevicePlatform
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Polled fetches never touch busy; only refresh() drives it.
 */
class DevicePoller(
    private val scope: CoroutineScope,
    private val devices: MutableStateFlow<List<ConnectedDevice>>,
    private val busy: MutableStateFlow<Boolean>,
    private val selected: MutableStateFlow<ConnectedDevice?>,
    private val fetcher: ConnectedDeviceProvider,
    private val interval: Duration = 5.seconds,
    private val onSerial: (String) -> Unit,
) {
    // Overlap-safe refresh state. Each call to fetchDevices() gets a sequence number before
    // awaiting the fetcher; results are only applied if they are as new as the latest result we saw.
    // Without this, a newer result could be overwritten by a slower fetch that started earlier.
    //
    // The lock guards ALL mutable state below: lastSeq checks, applying devices, computing
    // selection, AND busy-depth transitions.
    private val lock = Any()
    private var requestCount = 0L
    private var lastSeq = 0L
    private var pendingCount = 0

    fun start() {
        scope.launch {
            var firstPoll = true
            while (isActive) {
                // The first poll runs immediately; later polls wait one interval after the
                // previous fetch ends.
                if (!firstPoll) {
                    delay(interval)
                }
                firstPoll = false
                if (isActive) fetchDevices()
            }
        }
    }

    fun refresh() {
        scope.launch {
            // Coordinate busy across overlapping refreshes: busy stays true while at least
            // one refresh is in flight and clears when the LAST refresh completes.
            synchronized(lock) {
                pendingCount++
                busy.value = true
            }
            try {
                fetchDevices()
            } finally {
                synchronized(lock) {
                    // Runs even when the fetch throws, so busy cannot stay stuck true after a
                    // failed refresh.
                    pendingCount--
                    busy.value = pendingCount > 0
                }
            }
        }
    }

    private suspend fun fetchDevices() {
        val seq: Long
        synchronized(lock) {
            // Numbers are taken before the fetch, so seq order is start order, not finish order:
            // if call 1 finishes after call 2, its list is discarded.
            seq = ++requestCount
        }
        val fresh = fetcher.listConnectedDevices()
        synchronized(lock) {
            // A result older than the newest one already applied is dropped, so neither devices,
            // selection nor the serial callbacks see it; an equal seq cannot occur because each
            // call takes a fresh number.
            if (seq < lastSeq) return
            lastSeq = seq
            devices.value = fresh
            updateSelected(fresh)
        }
        // After we update state, notify for each online Android device.
        fresh.filter { it.platform == DevicePlatform.ANDROID && it.isOnline }
            .forEach { onSerial(it.serial) }
    }

    private fun updateSelected(fresh: List<ConnectedDevice>) {
        val live = fresh.filter { it.isOnline }
        // Atomic CAS-style update: never overwrite a selection change that happened
        // between the read and write.
        while (true) {
            val current = selected.value
            val next = when {
                current == null -> live.firstOrNull()
                // Keeps the same serial but swaps in the fresh object, so updated fields of the
                // selected device are picked up.
                live.any { it.serial == current.serial } -> live.firstOrNull { it.serial == current.serial }
                else -> live.firstOrNull()
            }
            // Retries when selected changed since it was read; next is then recomputed from the
            // new value.
            if (selected.compareAndSet(current, next)) break
        }
    }
}
