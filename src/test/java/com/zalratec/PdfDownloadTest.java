/*
 * Serves a 30000-byte body from a local JDK HttpServer and has Asset.getAssetPdfFromUrl download
 * it into the working folder as issue.pdf. It then checks which outcomes leave that file. The
 * server's handler announces a length or none, and it can break the exchange early by throwing.
 * download waits for the async task to finish before returning the target file. A partial download
 * lives beside the target with a ".new" suffix.
 */
package com.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvaza.Asset;
import com.solvaza.GeneralScopeVariable;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import host.AppHost;

/** A downloaded PDF is kept only when whole: of the length announced, or all of a stream with none. */
@RunWith(RobolectricTestRunner.class)
public class PdfDownloadTest {

    /**
     * Only the length of the body is checked, never its bytes.
     */
    private static final byte[] PDF = new byte[30000];

    /** Sends the first bytes of the PDF under the announced length (0: none); the connection drops before the rest. */
    private static HttpHandler serve(long announced, int bytes) {
        return exchange -> {
            // For the JDK server a length of 0 means a chunked reply with no announced length.
            exchange.sendResponseHeaders(200, announced);
            OutputStream out = exchange.getResponseBody();
            out.write(PDF, 0, bytes);
            out.flush();
            // Throwing from the handler breaks the exchange, so the client sees a body cut off
            // after `bytes`.
            if (bytes < PDF.length) throw new IOException("connection lost");
            out.close();
        };
    }

    private static File download(HttpHandler answer) throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", answer);
        server.start();
        try {
            Asset asset = new Asset();
            asset.assetType = Asset.AssetType.issue_pdf;
            asset.name = "issue.pdf";
            asset.url = "http://localhost:" + server.getAddress().getPort() + "/issue.pdf";
            // true means that the download was started; the wait below ignores its own result and
            // simply ends after the task finishes or 10 seconds pass.
            assertTrue(asset.getAssetPdfFromUrl(null));
            AppHost.runUntil(() -> asset.asyncPdfRetrieve.getStatus() == android.os.AsyncTask.Status.FINISHED, 10000);
            return new File(GeneralScopeVariable.dirLavoro, "issue.pdf");
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aFullDownloadIsKept() throws Exception {
        File pdf = download(serve(PDF.length, PDF.length));
        assertEquals(30000, pdf.length());
        // After a full download no ".new" file is left behind.
        assertFalse(new File(pdf.getPath() + ".new").exists());
        assertTrue(pdf.delete());
        // A chunked stream that ends normally is kept whole too.
        assertEquals("no length announced", 30000, download(serve(0, PDF.length)).length());
    }

    @Test
    public void aDownloadShorterThanAnnouncedIsNotKept() throws Exception {
        // Only 10000 of the 30000 announced bytes arrive, so no file is kept.
        assertFalse(download(serve(PDF.length, 10000)).exists());
    }

    @Test
    public void aBrokenDownloadLeavesNothingAndALeftoverIsFetchedAgain() throws Exception {
        // A stream with no announced length breaks at 10000 bytes: neither the target nor ".new"
        // remains.
        File pdf = download(serve(0, 10000));
        File partial = new File(pdf.getPath() + ".new");
        assertFalse(pdf.exists());
        assertFalse(partial.exists());
        // A planted 10000-byte leftover does not stop a new download and is not added to: the
        // result is 30000 bytes, not 40000.
        Files.write(partial.toPath(), new byte[10000]);
        assertEquals(30000, download(serve(PDF.length, PDF.length)).length());
    }
}
