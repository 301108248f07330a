/*
 * Lists the transports a device address can be routed over, plus none.
 */
package svc.creative.aidlservice;

enum ConnectionType {
    NONE,
    BLUETOOTH,
    USB
}
