/*
 * Starts the book server for a test, retrying every 500 ms while the port is still taken by
 * another run.
 */
package com.bravano.vvportal;

import bookserver.BookServer;

import java.io.File;
import java.io.IOException;

/** Starts the book server stand-in on the port the app's setting names, waiting while another run holds it. */
public final class TestServer {

    public static BookServer start() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return BookServer.start(8765, new File("stubs/bookserver/data"));
            } catch (IOException busy) {
                // Attempts 0 to 240 give 241 tries, about two minutes in all; the last failure is
                // rethrown.
                if (attempt == 240)
                    throw busy;
                Thread.sleep(500);
            }
        }
    }
}
