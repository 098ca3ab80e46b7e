/*
 * Checks how the home screen builds its issue list, folder spinner and resources list, either from
 * the server's answer or from the cached copy in cacheData.txt. Each test starts HomeViewActivity
 * through a kept controller and reads rows by rendering each adapter position and joining its
 * visible texts. restart() destroys the last activity, waits for its background tasks and clears
 * the publisher, GCM and billing singletons while files stay, so the next start reads an edited
 * cache. newProcess also runs before and after each test, beside AppTestCase's own reset.
 */
package com.lanrevel.magcast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.GCMHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCPurchaseHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IssueListTest extends AppTestCase {

    // Each row: name|date|price text|action (and the archive and video buttons when shown).
    private static final String ISSUE_1 = "Mag Issue 1|November 01, 2026|Free|Download|Video";
    private static final String ISSUE_2 = "Mag Issue 2|December 01, 2026||Buy";
    private static final String ISSUE_3 = "Mag Issue 3|December 15, 2026|Special issue|Buy";
    private static final String ISSUE_4 = "Mag Issue 4|January 01, 2027|Subscribers only|Download";

    /**
     * Kept so that newProcess can take the last activity through pause, stop and destroy.
     */
    private ActivityController<HomeViewActivity> controller;

    @Test
    public void listShowsTheLatestRegularIssueThenSpecialsThenOlderOnesWithoutTheInvisibleOne() throws Exception {
        // The device is not validated: the new products URL answers an error and the old one is used.
        HomeViewActivity activity = start();

        // The fallback URL worked, so the app counts as online.
        assertTrue(MCPublisher.sharedPublisher(activity).isOnline());
        // The newest regular issue comes first, then the special one, then older issues; the
        // invisible issue has no row.
        assertEquals(Arrays.asList(ISSUE_4, ISSUE_3, ISSUE_2, ISSUE_1), rows(activity, R.id.issuesListView));
        assertEquals(View.GONE, activity.findViewById(R.id.activityView).getVisibility());
    }

    @Test
    public void whenBothUrlsFailTheCachedCopyOfTheLastSuccessIsShown() throws Exception {
        server.setOffline(true);
        HomeViewActivity activity = start();
        // The first start is offline with no cache file yet, so the list is empty but the progress
        // view still goes away.
        assertEquals(0, rows(activity, R.id.issuesListView).size()); // nothing cached yet
        assertEquals(View.GONE, activity.findViewById(R.id.activityView).getVisibility());

        server.setOffline(false);
        // This online start writes the cache file that the offline start below reads.
        restart();
        // A text that starts at an odd byte: one of its two-byte characters spans two 1024-byte reads.
        File cacheFile = new File(activity.getFilesDir(), "cacheData.txt");
        JSONObject cache = new JSONObject(new String(Files.readAllBytes(cacheFile.toPath()), UTF_8));
        // Each 'é' takes two bytes in UTF-8, so 600 of them make 1200 bytes, more than one
        // 1024-byte read.
        JSONObject guide = cache.getJSONArray("resources").getJSONObject(0).put("description", "é".repeat(600));
        // indexOf gives a char position; when it is even, a leading 'x' moves the run by one so
        // that it starts at an odd position.
        if (cache.toString().indexOf('é') % 2 == 0) guide.put("description", "x" + "é".repeat(600));
        Files.write(cacheFile.toPath(), cache.toString().getBytes(UTF_8));
        server.setOffline(true);
        activity = restart();

        // Both URLs now fail, so the lists come only from the cache.
        assertFalse(MCPublisher.sharedPublisher(activity).isOnline());
        assertEquals(Arrays.asList(ISSUE_4, ISSUE_3, ISSUE_2, ISSUE_1), rows(activity, R.id.issuesListView));
        // The long description comes back whole, so the character split across two reads was
        // decoded intact.
        assertEquals("Reader guide|" + guide.getString("description"), rows(activity, R.id.resourcesListView).get(0));
        assertEquals(2, rows(activity, R.id.resourcesListView).size());
        assertEquals(View.GONE, activity.findViewById(R.id.activityView).getVisibility());
    }

    @Test
    public void eachFolderFiltersTheList() throws Exception {
        // A page file with no record counts as downloaded, as statusOfEachState shows.
        File issue1 = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "magcastappFiles/issue_1");
        issue1.mkdirs();
        Files.write(new File(issue1, "page001.html").toPath(), "<p>1</p>".getBytes()); // downloaded
        HomeViewActivity activity = start();

        assertEquals(Arrays.asList("All issues", "Special issues", "Subscribers only", "Downloads"), rows(activity, R.id.folderSpinner));
        assertEquals(Arrays.asList(ISSUE_3), select(activity, 1));
        assertEquals(Arrays.asList(ISSUE_4), select(activity, 2));
        // The downloaded issue's row offers View and Archive in place of Download.
        assertEquals(Arrays.asList("Mag Issue 1|November 01, 2026|Free|View|Archive|Video"), select(activity, 3));
        // Selecting the first folder again restores all four rows.
        assertEquals(4, select(activity, 0).size());
    }

    @Test
    public void foldersWithoutIssuesAreLeftOutAndTheRestStillFilter() throws Exception {
        // This online start writes the cache that is then edited.
        HomeViewActivity activity = start();
        // The last success held no special issue: its cached copy is made so.
        File cacheFile = new File(activity.getFilesDir(), "cacheData.txt");
        JSONObject cache = new JSONObject(new String(Files.readAllBytes(cacheFile.toPath())));
        JSONArray issues = new JSONArray();
        for (int i = 0; i < cache.getJSONArray("issues").length(); i++) {
            JSONObject issue = cache.getJSONArray("issues").getJSONObject(i);
            if (!issue.getBoolean("isSpecial")) issues.put(issue);
        }
        Files.write(cacheFile.toPath(), cache.put("issues", issues).toString().getBytes());
        server.setOffline(true);
        activity = restart();

        // Issue 3, the only special issue, is gone from the list.
        assertEquals(Arrays.asList(ISSUE_4, ISSUE_2, ISSUE_1), rows(activity, R.id.issuesListView));
        // The folder with no issues is left out of the spinner, so the positions after it move up
        // by one.
        assertEquals(Arrays.asList("All issues", "Subscribers only", "Downloads"), rows(activity, R.id.folderSpinner));
        // Position 1 is now Subscribers only, and position 2 is Downloads, which is empty because
        // nothing was downloaded.
        assertEquals(Arrays.asList(ISSUE_4), select(activity, 1));
        assertEquals(0, select(activity, 2).size());
    }

    @Test
    public void resourcesShowTitleDescriptionAndTheIconFromTheServer() throws Exception {
        HomeViewActivity activity = start();

        assertEquals(Arrays.asList("Reader guide|How to read, download and archive issues.",
                "Back catalogue|Every issue published so far."), rows(activity, R.id.resourcesListView));
        AdapterView<?> list = activity.findViewById(R.id.resourcesListView);
        // getView with no recycled view builds a fresh row; the icon is its first child.
        ImageView icon = (ImageView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
        // Just after the row is built, the drawable has no bitmap yet.
        assertNull(((BitmapDrawable) icon.getDrawable()).getBitmap()); // it loads off the main thread
        waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
    }

    private HomeViewActivity start() throws Exception {
        controller = Robolectric.buildActivity(HomeViewActivity.class).setup();
        HomeViewActivity activity = controller.get();
        waitForUpdate(activity);
        return activity;
    }

    /**
     * As a new process would have it: the last one's activity is gone, and with its registration task ended
     * (none of its threads runs on) its singletons are gone too; its files stay.
     */
    @Before
    @After
    public void newProcess() throws Exception {
        // The controller is null on the first run before a test.
        if (controller != null) controller.pause().stop().destroy();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Background tasks from the last app must end first, or they could recreate singletons
        // after they are cleared.
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // Only the publisher and GCM singletons are cleared here, so the database and broadcast
        // manager carry over within the test.
        for (Field field : new Field[] {MCPublisher.class.getDeclaredField("sharedPublisher"), GCMHelper.class.getDeclaredField("gcmHelper")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        MCPurchaseHelper.PlayStoreBillingHelper = null;
    }

    private HomeViewActivity restart() throws Exception {
        newProcess();
        return start();
    }

    private List<String> select(HomeViewActivity activity, int folder) throws Exception {
        ((Spinner) activity.findViewById(R.id.folderSpinner)).setSelection(folder);
        // A condition that is already true makes waitFor idle the main looper twice and return,
        // which lets the spinner's selection callback refresh the list.
        waitFor(() -> true);
        return rows(activity, R.id.issuesListView);
    }

    /** Each row of the list or spinner, as its adapter makes it: the visible texts, joined with '|'. */
    private static List<String> rows(HomeViewActivity activity, int id) {
        AdapterView<?> list = activity.findViewById(id);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every position is built fresh from the adapter, so rows are read whether or not they
            // are on screen.
            rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
        }
        return rows;
    }

    private static List<String> texts(View view, List<String> out) {
        // A hidden view adds no text, and nothing under it is read.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Subclasses of TextView, such as buttons, are counted as texts too.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
