/*
 * Starts one local station server on port 8000 per test run; the synchronized null check stops
 * repeated calls from rebinding, and a bind failure leaves an already running server in use.
 */
package com.BrideFen;

import java.io.IOException;
import java.net.BindException;

import station.StationServer;

/** Starts the station stand-in on port 8000, where the station arrays point, once per test run. */
final class Stations {

    private static StationServer server;

    private Stations() {
    }

    static synchronized void start() throws IOException {
        if (server == null) {
            try {
                server = new StationServer(8000);
                server.start();
            } catch (BindException alreadyRunning) {
                // The README's stand-in is serving already.
            }
        }
    }
}
