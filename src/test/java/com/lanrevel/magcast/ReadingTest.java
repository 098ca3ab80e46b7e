/*
 * Robolectric tests open the downloaded issue 1 in the full and text readers and move between
 * them. open() fetches the issue zip from the test server, unpacks it where the issue expects its
 * files, records it as downloaded and then taps a button in the issue's row. Readers are never
 * launched by Robolectric itself, so started() builds each one from the intent the previous screen
 * recorded, and returnToHome() passes a finished reader's result back to the home screen, which
 * then starts the other reader. The tests check pages, page width per orientation, the top bar
 * shown and hidden by long presses, thumbnail selection, font-size limits and the remembered
 * choice of reader.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.*;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.*;
import com.lanrevel.magcast.helpers.*;
import com.lanrevel.magcast.models.*;
import com.lanrevel.magcast.utils.DownloadedIssueRepo;

import java.io.*;
import java.net.URL;
import java.nio.file.*;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Reading issue 1 from its row; for speed its zip is unpacked and recorded as downloads do. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest extends AppTestCase {

    /**
     * Shared by the static helpers; each open() replaces it with a new home screen.
     */
    static HomeViewActivity home;
    /**
     * Controller of the activity most recently built by started().
     */
    static ActivityController<?> controller;

    static <T extends Activity> T open(int button) throws Exception {
        home = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
        waitForUpdate(home);
        // createTempFile already makes an empty file, so the copy below needs REPLACE_EXISTING or
        // it would fail because the file exists.
        Path zip = Files.createTempFile("issue", ".zip");
        try (InputStream in = new URL(server.baseUrl() + "/files/issues/1.zip").openStream()) {
            Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
        }
        new Decompress(zip.toString(), issue("1").getDestinationPath()).unzip();
        // Recording the issue as downloaded lets its row offer viewing without a download.
        new DownloadedIssueRepo(home).insert(new DownloadedIssueModel("1", 1));
        return tapRow(button);
    }

    static MCProduct issue(String issueNo) {
        return MCPublisher.sharedPublisher(home).issueWithIssueNo(issueNo);
    }

    static <T extends Activity> T tapRow(int button) throws Exception {
        ListView list = home.findViewById(R.id.issuesListView);
        int last = list.getAdapter().getCount() - 1; // issue 1, the oldest
        // Finds the button by the text of the given string resource, such as R.string.view.
        find(list.getAdapter().getView(last, null, list), home.getString(button)).performClick();
        return started(home);
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T started(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The activity class is taken by name from the recorded intent, so the helper works for
        // any reader the screen starts.
        controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        return (T) controller.get();
    }

    /** The home screen gets the finished reader's result. */
    static <T extends Activity> T returnToHome(Activity reader) throws Exception {
        assertTrue(reader.isFinishing());
        // Passes the reader's own intent, result code and result data back to the home screen,
        // which then starts the next activity.
        shadowOf(home).receiveResult(reader.getIntent(), shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        return started(home);
    }

    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches text that contains the string, ignoring case; get(0) throws
        // when nothing matches, so a call with no check still fails the test.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.contentView);
    }

    static WebView page(Activity reader, int index) {
        // instantiateItem gives the page's Fragment, whose view is the page's WebView.
        return (WebView) ((Fragment) pager(reader).getAdapter().instantiateItem(pager(reader), index)).getView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void longPress(Activity activity) {
        // The press is held for 700 ms of main-looper time before release so it lasts long enough
        // to count as a long press.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 9, 9, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 9, 9, 0));
    }

    @Test
    public void fullVersionFromTheRow() throws Exception {
        FullVersionActivity reader = open(R.string.view);
        assertEquals(3, pager(reader).getAdapter().getCount());
        // In portrait each page fills the screen: width 1.0.
        assertEquals(1.0f, pager(reader).getAdapter().getPageWidth(0), 0);
        // (?s) lets .* cross lines, so the @font-face rule must come somewhere before the page's
        // text.
        assertTrue(shadowOf(page(reader, 0)).getLastLoadDataWithBaseURL().data.matches("(?s).*@font-face.*Issue 1, page 1.*"));
        assertTrue(shadowOf(page(reader, 2)).getLastLoadDataWithBaseURL().data.contains("Issue 1, page 3"));

        longPress(reader);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.topBar).getVisibility());
        longPress(reader);
        assertEquals(View.GONE, reader.findViewById(R.id.topBar).getVisibility());

        // The reader remembers the page it was closed on: leaving at page 2 reopens at page 2.
        pager(reader).setCurrentItem(2);
        reader.findViewById(R.id.doneButton).performClick();
        assertTrue(reader.isFinishing());
        reader = tapRow(R.string.view);
        assertEquals(2, pager(reader).getCurrentItem());

        reader.findViewById(R.id.textVersionButton).performClick();
        assertTrue(returnToHome(reader) instanceof TextVersionActivity);
    }

    @Test
    public void textVersionFromTheFullVersion() throws Exception {
        FullVersionActivity full = open(R.string.view);
        full.findViewById(R.id.textVersionButton).performClick();
        TextVersionActivity reader = returnToHome(full);
        ViewGroup thumbs = reader.findViewById(R.id.thumbnailsView);
        assertEquals(3, thumbs.getChildCount());
        // Fails unless the second thumbnail shows the article title.
        find(thumbs.getChildAt(1), "Winter storms");
        assertTrue(shadowOf(page(reader, 2)).getLastLoadDataWithBaseURL().baseUrl.endsWith("textVersion/page003.html"));
        // The thumbnail of the current page is the selected one, first page 0, then whichever page
        // the click or the file name opened.
        assertTrue(selected(thumbs, 0));
        thumbs.getChildAt(2).performClick();
        assertEquals(2, pager(reader).getCurrentItem());
        assertTrue(selected(thumbs, 2) && !selected(thumbs, 0));
        reader.goToPageWithFilename("page002.html");
        assertTrue(selected(thumbs, 1) && !selected(thumbs, 2));

        // Steps of 20 in 100-200, buttons disabled at the ends; the pages follow.
        View up = reader.findViewById(R.id.increaseFontButton);
        View down = reader.findViewById(R.id.decreaseFontButton);
        up.performClick();
        // Steps are 20: one click takes 100 to 120.
        assertEquals(120, reader.getCurrentFontSize());
        for (int i = 0; i < 5; i++) {
            // Five more clicks would pass 200 (140, 160, 180, 200, 220), but the size stops at 200
            // and the up button is disabled.
            up.performClick();
        }
        idle();
        assertEquals(200, page(reader, 1).getSettings().getTextZoom());
        assertTrue(!up.isEnabled() && down.isEnabled());
        for (int i = 0; i < 6; i++) {
            // Six clicks down from 200 reach 100 after five, and the sixth leaves it there.
            down.performClick();
        }
        assertEquals(100, reader.getCurrentFontSize());
        assertTrue(up.isEnabled() && !down.isEnabled());

        reader.findViewById(R.id.textVersionButton).performClick();
        assertTrue(returnToHome(reader) instanceof FullVersionActivity);
    }

    @Test
    public void textVersionWithoutItsArticlesFileOpensEmpty() throws Exception {
        FullVersionActivity full = open(R.string.view);
        // Deletes the articles file after the issue is unpacked, so the text reader finds no
        // articles.
        Files.delete(Path.of(issue("1").getDestinationPath(), "issue-1/textVersion/articles.xml"));
        full.findViewById(R.id.textVersionButton).performClick();
        TextVersionActivity reader = returnToHome(full);
        assertEquals(0, ((ViewGroup) reader.findViewById(R.id.thumbnailsView)).getChildCount());
        longPress(reader);
        // After a further second the top bar is still visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, reader.findViewById(R.id.topBar).getVisibility());
    }

    static boolean selected(ViewGroup thumbs, int index) {
        // The thumbnail background must be a ColorDrawable or the cast fails.
        int color = ((ColorDrawable) thumbs.getChildAt(index).getBackground()).getColor();
        return color == thumbs.getContext().getColor(R.color.thumbnail_selected_color);
    }

    @Test
    @Config(qualifiers = "land")
    public void twoPagesPerScreenInLandscape() throws Exception {
        FullVersionActivity reader = open(R.string.view);
        // The "land" qualifier gives width 0.5, two pages per screen.
        assertEquals(0.5f, pager(reader).getAdapter().getPageWidth(0), 0);
    }

    @Test
    public void viewOpensTheDisplayTypeOrTheRememberedChoice() throws Exception {
        // 1 has both, full by default; 2 is full; 3 text; then 1 remembers text.
        assertTrue(open(R.string.view) instanceof FullVersionActivity);
        issue("1").viewTextVersion(home);
        // Discards the intent started by viewTextVersion so the loop below reads only the intents
        // from view().
        shadowOf(home).getNextStartedActivity();
        String[] expected = {"2", "Full", "3", "Text", "1", "Text"};
        for (int i = 0; i < expected.length; i += 2) {
            // Pairs of issue number and expected reader name: issue 2 must start
            // FullVersionActivity, 3 TextVersionActivity, and 1 TextVersionActivity after its text
            // choice.
            issue(expected[i]).view(home);
            assertTrue(shadowOf(home).getNextStartedActivity().getComponent().getClassName().endsWith(expected[i + 1] + "VersionActivity"));
        }
    }
}
