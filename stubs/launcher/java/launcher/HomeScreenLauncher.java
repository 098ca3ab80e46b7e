/*
 * HomeScreenLauncher: the start's host launcher. It does the host's part only: starts the publisher's server
 * replacement (stubs/server) in-process, points the app's address setting (system property magcast.server) at it,
 * launches the real HomeViewActivity under Robolectric and, once the publisher has updated, prints what the home
 * screen shows, read off its views. The app's own classes do the rest.
 *
 *   mvn -B -q test -Dtest=HomeScreenLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dport=8080]
 *
 * It is left out of the normal test run (pom.xml, surefire excludes).
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.MCPublisher;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenLauncher {

    @Test
    public void start() throws Exception {
        PublisherServer server = PublisherServer.start(Integer.getInteger("port", 0), Path.of("stubs/server/data"));
        System.setProperty("magcast.server", server.baseUrl());
        try {
            HomeViewActivity activity = Robolectric.buildActivity(HomeViewActivity.class).setup().get();
            MCPublisher publisher = MCPublisher.sharedPublisher(activity);
            long end = System.currentTimeMillis() + 30000;
            while (!publisher.isReady() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();

            StringBuilder screen = new StringBuilder("\n==== Home screen (server " + server.baseUrl() + ", "
                    + (!publisher.isReady() ? "not updated" : publisher.isOnline() ? "updated" : "failed to update, cached copy") + ") ====\n");
            screen.append("Issues (name | date | price text | actions):\n");
            for (View row : rows(activity.findViewById(R.id.issuesListView))) {
                List<String> texts = texts(row, new ArrayList<>(), false);
                screen.append("  ").append(String.join(" | ", texts)).append(" | ")
                        .append(String.join(", ", texts(row, new ArrayList<>(), true))).append('\n');
            }
            List<String> folders = new ArrayList<>();
            for (View row : rows(activity.findViewById(R.id.folderSpinner))) folders.addAll(texts(row, new ArrayList<>(), false));
            screen.append("Folders: ").append(String.join(", ", folders)).append("\nResources (title: description):\n");
            for (View row : rows(activity.findViewById(R.id.resourcesListView))) {
                screen.append("  ").append(String.join(": ", texts(row, new ArrayList<>(), false))).append('\n');
            }
            System.out.println(screen.append("===="));
        } finally {
            server.stop();
        }
    }

    /** Every row of the list or spinner, as the view its adapter makes for it. */
    private static List<View> rows(AdapterView<?> view) {
        Adapter adapter = view.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, view));
        return rows;
    }

    /** The texts of the row's visible buttons, or of its other visible text views ("-" when empty), in order. */
    private static List<String> texts(View view, List<String> out, boolean buttons) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && view instanceof Button == buttons) {
            CharSequence text = ((TextView) view).getText();
            out.add(text.length() > 0 ? text.toString() : "-");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out, buttons);
        }
        return out;
    }
}
