/*
 * One coroutine-style call whose continuation receives the list of currently connected devices.
 */
package app.device.source;

import ge.devtool.app.model.ConnectedDevice;

import java.util.List;

import kotlin.coroutines.Continuation;

/**
 * Provides the currently connected devices.
 */
public interface ConnectedDeviceProvider {
    Object listConnectedDevices(Continuation<? super List<ConnectedDevice>> continuation);
}
