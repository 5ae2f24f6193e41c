/*
 * Robolectric tests that DownloadManager leaves neither its temporary nor its saved file after a
 * failed or cancelled download, and that SafeFileUtils.createFileSafely numbers a name already
 * taken. Failures come from the backend the harness starts and from brokenServer, a raw socket
 * server that promises more body than it sends or sends it slowly.
 */
package tv.dorvafen.libs.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import tv.dorvafen.libs.common.file.SafeFileUtils;
import tv.dorvafen.mfstarter.AppHarness;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    private Context context;
    private File tmp;
    private File saved;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        tmp = new File(context.getCacheDir(), "download.tmp");
        saved = new File(context.getFilesDir(), "download.apk");
    }

    /** A server on 127.0.0.1 that announces length bytes, sends sent of them, a chunk every pauseMs, then hangs up. */
    private static String brokenServer(final int length, final int sent, final long pauseMs) throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                // One read takes in the request so the reply follows it; the request text itself
                // is ignored.
                socket.getInputStream().read(new byte[4096]);
                OutputStream out = socket.getOutputStream();
                // Announcing length but sending only sent bytes cuts the body short:
                // brokenServer(1000, 300, 0) sends three 100-byte chunks of the promised 1000,
                // then closes.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                // Chunks are 100 bytes, so sent rounds up to the next hundred: 250 sends 300.
                for (int i = 0; i < sent; i += 100) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(pauseMs);
                }
                server.close();
            } catch (Exception e) {
                // the client went away
            }
        });
        // As a daemon, a thread still sleeping between chunks cannot keep the JVM alive after the
        // tests end.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/big.apk";
    }

    @Test
    public void anHttpErrorOrABrokenBodyLeavesNoFile() throws Exception {
        BackendServer backend = AppHarness.backend();
        DownloadManager manager = new DownloadManager();
        manager.start(context, "http://update.service-a.example/files/none.apk", tmp.getPath(), saved.getPath(), false);
        AppHarness.waitFor("the request", 5000, () -> backend.requests.stream().anyMatch(r -> r.contains("none.apk")));
        // The pause gives the manager time to remove any partial file after the request has been
        // seen.
        Thread.sleep(300);
        // A failed download is expected to leave isStopped false, unlike the cancel in the last
        // test.
        assertFalse(manager.isStopped());
        assertFalse(saved.exists());
        assertFalse(tmp.exists());

        manager.start(context, brokenServer(1000, 300, 0), tmp.getPath(), saved.getPath(), false);
        Thread.sleep(1000);
        assertFalse(manager.isStopped());
        assertFalse(saved.exists());
        assertFalse(tmp.exists());
    }

    @Test
    public void aFileThatIsThereGivesWayToANumberedOneBesideIt() throws Exception {
        assertEquals(tmp, SafeFileUtils.createFileSafely(tmp.getPath()));
        assertEquals(new File(context.getCacheDir(), "download(1).tmp"), SafeFileUtils.createFileSafely(tmp.getPath()));
    }

    @Test
    public void cancellingStopsARunningDownload() throws Exception {
        DownloadManager manager = new DownloadManager();
        // 1000 chunks of 100 bytes, 50 ms apart, take about 50 s, so the download is still running
        // when cancel is called.
        manager.start(context, brokenServer(100000, 100000, 50), tmp.getPath(), saved.getPath(), false);
        AppHarness.waitFor("some bytes", 5000, () -> tmp.length() > 0);
        manager.cancel();
        // isStopped is true as soon as cancel returns, while the partial file may be removed
        // later, hence the wait below.
        assertTrue(manager.isStopped());
        AppHarness.waitFor("the partial file removed", 5000, () -> !tmp.exists());
        assertFalse(saved.exists());
    }
}
