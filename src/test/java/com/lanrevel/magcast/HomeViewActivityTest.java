/*
 * Checks that a fresh home screen creates the billing helper tied to itself and, after the first
 * update, lists one row fewer than the publisher counts.
 */
package com.lanrevel.magcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.widget.ListView;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.HomeViewActivity;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.helpers.MCPurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeViewActivityTest extends AppTestCase {

    @Test
    public void startsWithBillingAndListsTheServersIssues() throws Exception {
        HomeViewActivity activity = Robolectric.buildActivity(HomeViewActivity.class).setup().get();

        // The helper is static; AppTestCase sets it to null before each test, so a value here was
        // created by this start.
        assertNotNull(MCPurchaseHelper.PlayStoreBillingHelper);
        assertSame(activity, MCPurchaseHelper.PlayStoreBillingHelper.getContext());
        waitForUpdate(activity);
        ListView issues = activity.findViewById(R.id.issuesListView);
        // One fewer because the invisible issue is left out of the list, as IssueListTest also
        // shows.
        assertEquals(MCPublisher.sharedPublisher(activity).numberOfIssues() - 1, issues.getAdapter().getCount());
    }
}
