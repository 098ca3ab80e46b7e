/*
 * Exercises issue downloads end to end on a home screen backed by the server replacement that
 * AppTestCase starts. Each test first prepares files, preferences or database records, then starts
 * HomeViewActivity, taps row buttons or link handlers, and polls with waitFor until the issue's
 * status, files or record change. Rows are read through the texts of their views, so a button
 * counts only while it is shown. seedDownloaded and halfDownloaded write issue folders as a
 * finished or interrupted earlier run would have left them, so they must run before start() loads
 * the issues. Two tests call MCProduct and Decompress directly, without any activity.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.FullVersionActivity;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.Decompress;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.models.DownloadedIssueModel;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.utils.DownloadedIssueRepo;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestCase {

    /**
     * The Robolectric application, whose files, external files and preferences stay in place
     * across the restarts within one test; the repo and the database singleton are opened with it.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rowDownloadsFreeIssueWithProgress() throws Exception {
        HomeViewActivity home = start();
        MCProduct issue = issue(home, "1");
        // Holding the database keeps the download from finishing while the row shows its progress.
        Method helper = Class.forName("com.lanrevel.magcast.utils.DatabaseHelper").getDeclaredMethod("getInstance", Context.class);
        // Reached by reflection, so the object locked below is the same singleton that AppTestCase
        // clears before each test.
        helper.setAccessible(true);
        // The lock is released at the closing brace, and only then can the download finish;
        // waiting for status 2 inside this block would time out after thirty seconds.
        synchronized (helper.invoke(null, app)) {
            tap(home, "1", "Download");
            // row and find run again on every poll, so a row view that was rebuilt while the
            // status changed is still found.
            waitFor(() -> find(row(home, "1"), ProgressBar.class, null) != null);
            // find skips any view that is not VISIBLE, so this passes whether the Download text is
            // hidden or gone.
            assertNull(find(row(home, "1"), TextView.class, "Download"));
            // Status 1 is the in-progress state; outdatedIssueShowsUpdateAndReDownloads checks for
            // the same value while a download is held.
            assertEquals(1, issue.getStatus());
        }
        // Status 2 is the downloaded state, the one in which the row offers View below.
        waitFor(() -> issue.getStatus() == 2);
        // page001.html sits inside the issue-1 folder of the destination, so this proves the
        // archive was unzipped and not only saved.
        assertTrue(page(issue).contains("Issue 1, page 1"));
        // The stored record takes the published number the server gives issue 1, which is 1; the
        // outdated-issue test seeds 0 to be older than this.
        assertEquals(1, new DownloadedIssueRepo(app).getDownloadedIssue("1").getPublished());
        assertNotNull(find(row(home, "1"), TextView.class, "View"));
    }

    @Test
    public void refusedDownloadsShowWhy() throws Exception {
        // A paid issue whose download was left unfinished is restarted; the server refuses it.
        prefs().edit().putBoolean("downloadIssue2", true).commit();
        // Because downloadIssue2 is already set, the app retries issue 2 while loading, before any
        // tap.
        HomeViewActivity home = start();
        // dialogSays compares the message with its first line dropped; status 0 shows that the
        // paid issue went back to not purchased after the refusal.
        waitFor(() -> dialogSays("You have not purchased this issue.") && issue(home, "2").getStatus() == 0);

        // Issue 4 is the subscribers-only issue; without a subscription its download is refused
        // with its own message.
        tap(home, "4", "Download");
        waitFor(() -> dialogSays(home.getString(R.string.you_should_be_active_subscriber_to_download)));
        assertFalse(issue(home, "4").isDownloaded());
    }

    @Test
    public void interruptedDownloadResumesOnLoad() throws Exception {
        // Must run before start(), because the app looks for the flag and the partial archive
        // while it loads.
        byte[] zip = halfDownloaded();

        HomeViewActivity home = start();
        MCProduct issue = issue(home, "1");
        waitFor(() -> issue.getStatus() == 2);
        // Only the missing half was asked for (Range), appended to the half on disk.
        assertEquals(zip.length, issue.getDownloaded());
        assertTrue(page(issue).contains("Issue 1, page 1"));
        // The flag is removed once the download ends, so a later start would not resume it again.
        assertFalse(prefs().contains("downloadIssue1"));
    }

    @Test
    public void archiveThatCannotBeExtractedIsReportedAndNotKept() throws Exception {
        // The resumed archive is whole, but its folder cannot be written: a file stands where it goes.
        halfDownloaded();
        // A plain file named issue-1 sits where the archive's issue-1 folder must be created, so
        // unzipping fails even though the archive is whole.
        new File(destination("issue_1"), "issue-1").createNewFile();

        HomeViewActivity home = start();
        MCProduct issue = issue(home, "1");
        // The wait is on isDownloading and not on a status, because a failed extraction never
        // reaches 2.
        waitFor(() -> !issue.isDownloading());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the start of the message is compared; the text after the string resource may vary.
        assertTrue(dialog != null && shadowOf(dialog).getMessage().toString().startsWith(home.getString(R.string.cant_get_issue_from_server)));
        // Status 3 is the not-downloaded state that a free issue has with no pages, as
        // statusOfEachState shows.
        assertEquals(3, issue.getStatus());
        // The whole issue folder goes, including the archive and the blocking file, and no record
        // is left behind.
        assertFalse(destination("issue_1").exists());
        assertNull(new DownloadedIssueRepo(app).getDownloadedIssue("1"));
    }

    @Test
    public void outdatedIssueShowsUpdateAndReDownloads() throws Exception {
        // Seeded with published 0 while the server's issue 1 is at 1, so the copy on disk counts
        // as older.
        seedDownloaded("1", 0);
        HomeViewActivity home = start();
        MCProduct issue = issue(home, "1");
        // Status 6 is an issue with pages whose record is older than the product's published
        // number; its row offers Update.
        assertEquals(6, issue.getStatus());

        // While zips are held, the download request reaches the server but gets no answer, so the
        // issue stays in progress.
        server.holdZips(true);
        tap(home, "1", "Update");
        waitFor(() -> !server.recorded("downloads").isEmpty());
        Thread.sleep(200); // the update's own thread ends meanwhile
        assertEquals("the row shows the download until it ends", 1, issue.getStatus());
        server.holdZips(false);
        // The record is read again on each poll; the test ends only once both the status and the
        // stored published number are updated.
        waitFor(() -> {
            DownloadedIssueModel record = new DownloadedIssueRepo(app).getDownloadedIssue("1");
            return issue.getStatus() == 2 && record != null && record.getPublished() == 1;
        });
        assertNotNull(find(row(home, "1"), TextView.class, "View"));
    }

    @Test
    public void archiveAsksThenDeletesFilesAndRecord() throws Exception {
        seedDownloaded("1", 1);
        HomeViewActivity home = start();
        MCProduct issue = issue(home, "1");

        tap(home, "1", "Archive");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.archive_alert_title), shadowOf(dialog).getTitle());
        assertTrue(issue.isDownloaded()); // asked first
        // Confirming the dialog starts the deletion; the issue is not yet deleted while the dialog
        // is open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !issue.isDownloaded());

        // The destination folder is removed along with the record, and the row goes back to
        // offering Download.
        assertFalse(new File(issue.getDestinationPath()).exists());
        assertNull(new DownloadedIssueRepo(app).getDownloadedIssue("1"));
        assertNotNull(find(row(home, "1"), TextView.class, "Download"));
        assertNull(find(row(home, "1"), TextView.class, "Archive"));
    }

    @Test
    public void freeDownloadLinkUsesTheKey() throws Exception {
        seedDownloaded("1", 1);
        HomeViewActivity home = start();
        tap(home, "1", "View");
        // Robolectric only records the intent that View started, so the reader is built from that
        // intent by hand.
        Intent reader = shadowOf(home).getNextStartedActivity();
        FullVersionActivity activity = Robolectric.buildActivity(FullVersionActivity.class, reader).setup().get();
        // The page WebView is added to contentView later, so the test waits for it before using
        // its client.
        waitFor(() -> find(activity.findViewById(R.id.contentView), WebView.class, null) != null);
        WebView page = find(activity.findViewById(R.id.contentView), WebView.class, null);

        // The client is called directly, as the WebView would call it on a tapped link; issue 2 is
        // paid and is not owned.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "?mca_issue_download=2");
        assertTrue(dialogSays(home.getString(R.string.issue_is_downloading)));
        // The same product object is fetched after the tap; its status is polled until the keyed
        // download lands.
        MCProduct paid = issue(home, "2");
        // The server replacement hands out the zip for this link only with the md5 key.
        waitFor(() -> paid.getStatus() == 2);
        assertTrue(page(paid).contains("Issue 2, page 1"));
    }

    @Test
    public void statusOfEachState() throws Exception {
        // The product is built from JSON with published 5 and does not come from the server; the
        // issue number keeps its folder apart from issues 1 to 4.
        MCProduct paid = product("7", false);
        assertEquals(0, paid.getStatus());
        paid.setPurchased(true);
        assertEquals(3, paid.getStatus());
        paid.setPurchasing(true);
        assertEquals(4, paid.getStatus());

        MCProduct free = product("8", true);
        assertEquals(3, free.getStatus());
        // With only archive.zip in the folder, the issue still counts as half-downloaded and keeps
        // status 3.
        File archive = new File(free.getDestinationPath(), "archive.zip");
        archive.getParentFile().mkdirs();
        Files.write(archive.toPath(), new byte[10]);
        assertEquals("half-downloaded", 3, free.getStatus());
        archive.delete();
        // A page file without a record is enough for status 2.
        Files.write(new File(free.getDestinationPath(), "page001.html").toPath(), new byte[10]);
        assertEquals("no record", 2, free.getStatus());
        DownloadedIssueRepo repo = new DownloadedIssueRepo(app);
        // With pages present, records of 5 (equal) and 6 (newer) give status 2, while 4, older
        // than published 5, gives 6.
        repo.insert(new DownloadedIssueModel("8", 5));
        assertEquals(2, free.getStatus());
        repo.insert(new DownloadedIssueModel("8", 6));
        assertEquals("newer record", 2, free.getStatus());
        repo.insert(new DownloadedIssueModel("8", 4));
        assertEquals(6, free.getStatus());
    }

    @Test
    public void entryOutsideTheFolderStopsTheExtraction() throws Exception {
        File folder = new File(app.getFilesDir(), "issue");
        // The folder issue2 shares the prefix "issue" with the target, so the escaping entry's
        // path also begins with the target's path as a plain string.
        new File(app.getFilesDir(), "issue2").mkdirs();
        File zip = new File(app.getFilesDir(), "bad.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String name : new String[] {"a.html", "../issue2/b.html", "c.html"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        // unzip returns false at the bad entry; the entry written before it remains, and the entry
        // after it is never written.
        assertFalse(new Decompress(zip.getPath(), folder.getPath() + "/").unzip());
        assertTrue(new File(folder, "a.html").exists());
        assertFalse(new File(app.getFilesDir(), "issue2/b.html").exists());
        assertFalse(new File(folder, "c.html").exists());
    }

    /**
     * Returns only after the publisher's first update has hidden the progress view, so the issues
     * and rows exist.
     */
    private static HomeViewActivity start() throws Exception {
        HomeViewActivity home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitForUpdate(home);
        return home;
    }

    /**
     * Uses the shared publisher that AppTestCase clears, so the product belongs to the app started
     * in this test.
     */
    private static MCProduct issue(Activity activity, String issueNo) {
        return MCPublisher.sharedPublisher(activity).issueWithIssueNo(issueNo);
    }

    private MCProduct product(String issueNo, boolean free) throws Exception {
        return new MCProduct(new JSONObject().put("androidProductId", "issue_" + issueNo).put("issueNo", issueNo)
                .put("isFree", free).put("published", 5), app);
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
    }

    /**
     * The folder layout is magcastappFiles/<productId> in external files, and productId is
     * issue_<no>.
     */
    private File destination(String productId) {
        return new File(app.getExternalFilesDir(null), "magcastappFiles/" + productId);
    }

    private static byte[] zipOf(String issueNo) throws Exception {
        // Fetches the archive from the running server over HTTP, so the seeded files match what
        // the app itself downloads.
        try (InputStream in = new URL(server.baseUrl() + "/files/issues/" + issueNo + ".zip").openStream()) {
            return in.readAllBytes();
        }
    }

    /** Issue 1 as an interrupted download leaves it: half its archive on disk, its download to restore. */
    private byte[] halfDownloaded() throws Exception {
        // For example, an archive of 1001 bytes leaves its first 500 on disk, and the app must
        // request the other 501.
        byte[] zip = zipOf("1");
        File archive = new File(destination("issue_1"), "archive.zip");
        archive.getParentFile().mkdirs();
        Files.write(archive.toPath(), Arrays.copyOf(zip, zip.length / 2));
        prefs().edit().putBoolean("downloadIssue1", true).commit();
        return zip;
    }

    /** The issue as an earlier run left it: unzipped and recorded with the given published version. */
    private void seedDownloaded(String issueNo, int published) throws Exception {
        // The archive is kept in the cache dir so that it is not inside the issue folder it is
        // unzipped into.
        File zip = new File(app.getCacheDir(), issueNo + ".zip");
        Files.write(zip.toPath(), zipOf(issueNo));
        new Decompress(zip.getPath(), destination("issue_" + issueNo) + "/").unzip();
        new DownloadedIssueRepo(app).insert(new DownloadedIssueModel(issueNo, published));
    }

    private static String page(MCProduct issue) throws Exception {
        return new String(Files.readAllBytes(new File(issue.getDestinationPath(), "issue-" + issue.getIssueNo() + "/page001.html").toPath()));
    }

    private static boolean dialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null message becomes the text "null" and never matches; replaceFirst removes
        // everything up to the first line break, and a one-line message stays whole.
        return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()).replaceFirst(".*\n", ""));
    }

    private static View row(HomeViewActivity home, String issueNo) {
        ListView list = home.findViewById(R.id.issuesListView);
        // Without a layout pass the ListView has no child rows; the 4000-pixel height leaves room
        // for every issue row.
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), TextView.class, "Mag Issue " + issueNo) != null) {
                return list.getChildAt(i);
            }
        }
        // Failing with the issue number makes a missing row plain in the test output.
        throw new AssertionError(issueNo);
    }

    private static void tap(HomeViewActivity home, String issueNo, String action) {
        // If the action is not shown, find returns null and the click fails the test with a
        // NullPointerException.
        find(row(home, issueNo), TextView.class, action).performClick();
    }

    /** The first shown view of the type (and text, if given). */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A hidden view is skipped with everything under it, so buttons inside a gone container
        // are never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // When a text is given, the view is cast to TextView, so the text form is meant only for
        // TextView types.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
