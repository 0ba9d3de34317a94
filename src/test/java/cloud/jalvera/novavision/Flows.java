package cloud.jalvera.novavision;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.TextView;

import com.solvaza.GeneralScopeVariable;
import com.solvaza.Issue;
import com.torvedex.reader.PDFActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import cloud.jalvera.novavision.activity.ReadPDFActivity;
import host.AppHost;

/** The user's ways through the app that several tests walk, each waiting for its result. */
public final class Flows {
    private Flows() {
    }

    /** The app started from its launcher, with the catalog on the home screen. */
    public static ReadPDFActivity home() throws Exception {
        ReadPDFActivity home = (ReadPDFActivity) AppHost.start();
        TextView year = home.findViewById(R.id.textViewAnno);
        assertTrue("catalog shown", AppHost.runUntil(() -> year.getText().length() > 0, 30000));
        return home;
    }

    public static Issue issue(int id) {
        for (Issue issue : GeneralScopeVariable.catalog.issues) {
            if (issue.issueId == id) return issue;
        }
        throw new AssertionError("no issue " + id);
    }

    /** "Scarica" on the large issue, until the PDF and all its thumbnails are in. */
    public static void download(ReadPDFActivity home, int issueId) throws Exception {
        Button button = home.findViewById(R.id.buttonOpen);
        button.performClick();
        Issue issue = issue(issueId);
        assertTrue("downloaded", AppHost.runUntil(() -> button.getText().toString().equals("Leggi")
                && issue.getFilePdf() != null && issue.getHaveMiniature(home) && !issue.isDownloading, 60000));
    }

    /** Downloads the newest Italian issue and opens it with "Leggi". */
    public static PDFActivity reader() throws Exception {
        return readerController().get();
    }

    /** The reader as {@link #reader()} opens it, with the rest of its life in the caller's hands. */
    public static ActivityController<PDFActivity> readerController() throws Exception {
        ReadPDFActivity home = home();
        download(home, 104);
        home.findViewById(R.id.buttonOpen).performClick();
        ActivityController<PDFActivity> reader = Robolectric.buildActivity(PDFActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        File cache = issue(104).getDirMiniature();
        assertTrue("first page drawn", AppHost.runUntil(() -> drawn(new File(cache, "0PORT.jpg"))
                || drawn(new File(cache, "0LAND.jpg")), 30000));
        return reader;
    }

    /** How many of this process's open files are the given file or lie in the given folder (Linux lists them in /proc/self/fd). */
    public static long openCount(File file) throws IOException {
        Path path = file.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).startsWith(path);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /**
     * Whether the page image is in the cache. Robolectric's decodeFile creates a missing file
     * empty, which the reader would then take for its cached page, so only a written file is
     * decoded.
     */
    private static boolean drawn(File page) {
        return page.length() > 0 && BitmapFactory.decodeFile(page.getPath()) != null;
    }

    public static Activity next(Activity from) throws Exception {
        return AppHost.open(shadowOf(from).getNextStartedActivity());
    }
}
