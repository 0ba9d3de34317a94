package com.zalratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solvaza.Asset;
import com.solvaza.GeneralScopeVariable;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import host.AppHost;

/** A downloaded PDF is kept only when its length is the Content-Length the server announced. */
@RunWith(RobolectricTestRunner.class)
public class PdfDownloadTest {

    private static File download(boolean announceLength) throws Exception {
        byte[] pdf = new byte[30000];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, announceLength ? pdf.length : 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(pdf);
            }
        });
        server.start();
        try {
            Asset asset = new Asset();
            asset.assetType = Asset.AssetType.issue_pdf;
            asset.name = "issue.pdf";
            asset.url = "http://localhost:" + server.getAddress().getPort() + "/issue.pdf";
            assertTrue(asset.getAssetPdfFromUrl(null));
            AppHost.runUntil(() -> asset.asyncPdfRetrieve.getStatus() == android.os.AsyncTask.Status.FINISHED, 10000);
            return new File(GeneralScopeVariable.dirLavoro, "issue.pdf");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFullDownloadIsKept() throws Exception {
        File pdf = download(true);
        assertEquals(30000, pdf.length());
        assertFalse(new File(pdf.getPath() + ".new").exists());
    }

    @Test
    public void aDownloadWhoseLengthDiffersIsNotKept() throws Exception {
        File pdf = download(false);
        assertFalse(pdf.exists());
        assertEquals(30000, new File(pdf.getPath() + ".new").length());
    }
}
