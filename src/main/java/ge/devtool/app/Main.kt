/*
 * Command-line front end for DeviceManager. It starts monitoring and prints the device list from a
 * collector whenever the devices flow changes. Meanwhile it reads standard input line by line and
 * maps each command word to a DeviceManager or CommandRunner call. The collector and the manager's
 * work run in their own scope on the default dispatcher, and that scope is cancelled when input
 * ends or on quit.
 */
package ge.devtool.app

import app.device.source.CommandRunner
import app.device.source.SystemCommandRunner
import ge.devtool.app.device.DeviceManager
import ge.devtool.app.model.ConnectedDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Printed for any line that matches no case below, including a known word with the wrong number of
 * arguments.
 */
private const val COMMANDS = """commands:
  list                      devices, missing tools, whether a refresh runs
  refresh                   fetch the devices now
  select SERIAL             select a device
  boot-sim UDID             boot an iOS simulator
  shutdown-sim UDID         shut an iOS simulator down
  boot-avd NAME             boot an Android emulator
  kill-emu SERIAL           shut an Android emulator down
  info SERIAL COMMAND...    run a shell command on a device
  sims [RUNTIME]            names of the available simulators
  tap SERIAL X Y            tap on a device
  quit"""

/**
 * Starts device monitoring, prints the device list whenever it changes, and runs one command per
 * line of standard input until `quit` or its end.
 */
fun main() = runBlocking {
    // SupervisorJob keeps one failing child, such as the collector, from cancelling the others.
    // The scope is not a child of runBlocking, hence the explicit cancel at the end.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val manager = DeviceManager(scope) { "devtool" }
    val runner: CommandRunner = SystemCommandRunner
    manager.startMonitoring()
    scope.launch {
        // devices is a StateFlow, so the collector prints the current list at once and then each
        // changed list.
        manager.devices.collect { devices ->
            println("devices (${devices.size}):")
            printDevices(manager, devices)
        }
    }
    while (true) {
        // End of input gives null and ends the loop, while an empty line splits to a single empty
        // word that falls through to the usage text. Example: "tap R58M 10 20" gives words [tap,
        // R58M, 10, 20] and args [R58M, 10, 20].
        val words = withContext(Dispatchers.IO) { readLine() }?.trim()?.split(Regex("\\s+")) ?: break
        val args = words.drop(1)
        when {
            words[0] == "quit" -> break
            words[0] == "list" -> {
                printDevices(manager, manager.devices.value)
                println("missing tools: ${manager.categories.value}, scanning: ${manager.scanning.value}")
            }
            // stopMonitoring is what starts an immediate fetch here; the jobs test shows scanning
            // is true while it runs.
            words[0] == "refresh" -> manager.stopMonitoring()
            words[0] == "select" && args.size == 1 -> {
                val device = manager.devices.value.firstOrNull { it.serial == args[0] }
                // Only a device in the current list can be selected; an unknown serial is reported
                // and changes nothing.
                if (device == null) println("no device ${args[0]}") else manager.selectDevice(device)
            }
            // Per the jobs test, watchSerial and unwatchSerial boot and shut down the simulator,
            // trackSerial takes an AVD name and untrackSerial an emulator serial.
            words[0] == "boot-sim" && args.size == 1 -> manager.watchSerial(args[0])
            words[0] == "shutdown-sim" && args.size == 1 -> manager.unwatchSerial(args[0])
            words[0] == "boot-avd" && args.size == 1 -> manager.trackSerial(args[0])
            words[0] == "kill-emu" && args.size == 1 -> manager.untrackSerial(args[0])
            // Everything after the serial is joined with single spaces, so "info R58M getprop
            // ro.product.model" runs "getprop ro.product.model". A thrown failure is printed as
            // error text instead of ending the loop.
            words[0] == "info" && args.size >= 2 ->
                println(
                    runCatching { manager.requestInfo(args[0], args.drop(1).joinToString(" ")) }
                        .getOrElse { "error: ${it.message}" },
                )
            words[0] == "sims" && args.size <= 1 ->
                runner.listSimulatorNames(args.firstOrNull())
                    .onSuccess { names -> names.forEach(::println) }
                    .onFailure { println("error: ${it.message}") }
            // Both coordinates must parse as Int, otherwise the line falls through to the usage
            // text.
            words[0] == "tap" && args.size == 3 && args[1].toIntOrNull() != null && args[2].toIntOrNull() != null ->
                runner.sendTap(args[0], args[1].toInt(), args[2].toInt())
                    .onSuccess { println("ok") }
                    .onFailure { println("error: ${it.message}") }
            else -> println(COMMANDS)
        }
    }
    // Stops monitoring and the collector once the loop ends.
    scope.cancel()
}

/** One line per device: `*` before the selected one, `busy` after one that is booting or stopping. */
private fun printDevices(manager: DeviceManager, devices: List<ConnectedDevice>) {
    val selected = manager.selectedDevice.value?.serial
    val serials = manager.serials.value
    for (d in devices) {
        val mark = if (d.serial == selected) "*" else " "
        // The AVD name is checked too, because a booting AVD is tracked under its name while a
        // stopping emulator is tracked under its serial.
        val busy = if (d.serial in serials || d.avdName in serials) " busy" else ""
        // iOS entries show displayVersion and Android ones androidRelease, with "-" when neither
        // is known.
        val version = d.displayVersion ?: d.androidRelease ?: "-"
        println("$mark ${d.serial} ${d.state} ${d.platform} ${d.model ?: "-"} $version ${d.avdName ?: "-"}$busy")
    }
}
