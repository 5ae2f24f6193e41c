/*
 * A test WebSocket client that queues every frame, close and error as text, so a test sends
 * commands and then blocks in await for a matching answer. await turns the Robolectric main looper
 * while it waits, so replies that need main-thread work can arrive.
 */
package tv.dorvafen.mfstarter;

import java.net.URI;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** A phone on this machine: a WebSocket client that keeps what it is sent. */
public class Phone extends WebSocketClient {
    /**
     * Filled on the client's thread and polled with a timeout on the test thread.
     */
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public Phone(String url) {
        super(URI.create(url));
    }

    /** A phone connected to url, trying again for 5 s while the server is still coming up. */
    public static Phone connect(String url) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // A fresh client is built on each try, since a WebSocketClient connects only once;
            // connectBlocking can itself wait 5 s, so the loop may overrun its deadline by that
            // much.
            Phone phone = new Phone(url);
            if (phone.connectBlocking(5, TimeUnit.SECONDS)) {
                return phone;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("could not connect to " + url);
    }

    /** The next frame whose text contains part, skipping others, while the main looper runs; fails after 10 s. */
    public String await(String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            String frame = received.poll(50, TimeUnit.MILLISECONDS);
            // Frames that do not match are dropped from the queue, so a later await cannot find
            // them.
            if (frame != null && frame.contains(part)) {
                return frame;
            }
        }
        throw new AssertionError("no frame with " + part);
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onMessage(String message) {
        received.add(message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        received.add("closed:" + reason);
    }

    @Override
    public void onError(Exception ex) {
        received.add("error:" + ex);
    }
}
