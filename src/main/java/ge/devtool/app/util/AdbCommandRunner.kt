package ge.devtool.app.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Runs adb and simctl for [app.device.source.SystemCommandRunner].
 */
object AdbCommandRunner {

    /**
     * Runs `adb [-s serial] args…` and returns its output, stderr merged. A non-zero exit throws
     * with that output in the message; a failure to start is thrown unchanged.
     */
    fun runCommand(serial: String?, vararg args: String): String {
        // A null serial adds no -s, leaving adb to pick the device itself.
        val command = listOf(ProcessRunner.resolveCommand("adb")) +
            (if (serial != null) listOf("-s", serial) else emptyList()) + args
        val result = ProcessRunner.runBlocking(command, mergeErrorStream = true)
        if (result.exitCode != 0) {
            // The message carries adb's own output, such as "error: device 'nope' not found",
            // which callers and tests rely on.
            throw IllegalStateException("adb ${args.joinToString(" ")} exited with ${result.exitCode}: ${result.stdout.trim()}")
        }
        return result.stdout
    }

    /**
     * Names of the available simulators under the runtime key [runtimeId], or of every runtime
     * when it is null.
     */
    suspend fun listSimulators(runtimeId: String?): Result<List<String>> = withContext(Dispatchers.IO) {
        runCatching {
            val result = ProcessRunner.runBlocking(listOf("xcrun", "simctl", "list", "devices", "--json"))
            // This check, the getValue calls and the cast below all throw inside runCatching. Any
            // of them gives a failed Result rather than an exception.
            check(result.exitCode == 0) { "xcrun simctl exited with ${result.exitCode}" }
            val runtimes = Json.parseToJsonElement(result.stdout).jsonObject.getValue("devices").jsonObject
            // [runtimeId] must equal the full key, for example
            // "com.apple.CoreSimulator.SimRuntime.iOS-17-2", not a version alone.
            runtimes.filterKeys { runtimeId == null || it == runtimeId }.values
                .flatMap { it as JsonArray }
                .map { it.jsonObject }
                .filter { it["isAvailable"]?.jsonPrimitive?.boolean == true }
                .map { it.getValue("name").jsonPrimitive.content }
        }
    }

    /** `adb -s udid shell input tap x y`. */
    suspend fun sendTap(udid: String?, x: Int, y: Int): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // A non-zero exit throws in runCommand and becomes a failed Result.
            runCommand(udid, "shell", "input", "tap", x.toString(), y.toString())
            Unit
        }
    }
}
