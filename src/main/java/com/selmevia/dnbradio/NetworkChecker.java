/*
 * Walks java.net's list of network interfaces to tell whether any non-loopback interface is up. An
 * interface being up does not show that a server can be reached.
 */
package com.selmevia.dnbradio;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkChecker {
    //true when a network interface other than loopback is up
    static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && networkInterface.isLoopback() == false) {
                    return true;
                }
            }
        } catch (SocketException e) {
            //no interface to ask
        }
        // Also reached when every interface is down or loopback.
        return false;
    }
}
