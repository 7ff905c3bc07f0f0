package de.brinobex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import odata.ODataStubServer;

/** Starts and stops the stub OData server on the port the manifest names, and waits for tasks. */
public final class StubODataServer {
    private static HttpServer server;

    public static void start() throws IOException {
        if (server == null) server = ODataStubServer.start(ODataStubServer.PORT, Paths.get("stubs/odata/abfuhrtermine.txt"));
    }

    public static void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** Runs the main looper until done holds, e.g. until an AsyncTask has posted its result. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
