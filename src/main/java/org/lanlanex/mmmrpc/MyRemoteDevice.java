/*
 * Creates a RemoteDevice from a Bluetooth address string, passed unchanged to super.
 */
package org.lanlanex.mmmrpc;

import javax.bluetooth.RemoteDevice;

class MyRemoteDevice extends RemoteDevice {

    public MyRemoteDevice(String address) {
        super(address);
    }
}
