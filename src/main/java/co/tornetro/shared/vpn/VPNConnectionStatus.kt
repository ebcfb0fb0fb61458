/*
 * The tunnel is connected, connecting or not connected.
 */
package co.tornetro.shared.vpn

enum class VPNConnectionStatus {
    Connected, Connecting, NotConnected
}
