/*
 * Which platform a ConnectedDevice belongs to: Android or iOS.
 */
package ge.devtool.app.model

enum class DevicePlatform {
    ANDROID,
    IOS,
}
