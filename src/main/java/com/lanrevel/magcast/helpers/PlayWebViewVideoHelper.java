/*
 * Moves a WebView's fullscreen HTML5 video into the activity's videoPresentationContainer and
 * back. setWebViewForVideoPlay gives each WebView its own VideoPlayWebChromeClient, and each
 * client listens for the ON_HIDE_CUSTOM_VIEW local broadcast. hideCustomView, onStop and a Back
 * press send that broadcast, and every registered client receives it. The clients write the
 * helper's shared activity, container, callback and videoViewDisplayed fields. The activity must
 * call setWebViewForVideoPlay before playback, forward its lifecycle and key callbacks here, and
 * call onDestroy last.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altaren.bcdjbfdigbffei.R;

import java.util.ArrayList;

/**
 * Shows a WebView's fullscreen HTML5 video in the activity's videoPresentationContainer. The
 * activity's callbacks reach the chrome clients only through local broadcasts; the helper keeps the
 * clients it creates only to unregister their receivers when the activity is destroyed.
 */
public class PlayWebViewVideoHelper {

    public static final String ON_PAUSE = "PlayWebViewVideoHelper_OnPause";
    public static final String ON_RESUME = "PlayWebViewVideoHelper_OnResume";
    public static final String ON_GO_BACK = "PlayWebViewVideoHelper_OnGoBack";
    public static final String ON_HIDE_CUSTOM_VIEW = "PlayWebViewVideoHelper_OnHideCustomView";

    /**
     * Written by whichever client last showed or hid a video; it is shared by all clients, so
     * inCustomView answers for every WebView registered here.
     */
    private boolean videoViewDisplayed;
    /**
     * Overwritten on every setWebViewForVideoPlay call, even with null; a null activity makes
     * sendBroadcast do nothing.
     */
    private Activity activity;
    private FrameLayout videoPresentationContainer;
    private WebChromeClient.CustomViewCallback videoViewCallback;
    /**
     * Holds one entry per setWebViewForVideoPlay call made with a non-null activity; onDestroy
     * empties it.
     */
    private ArrayList<VideoPlayWebChromeClient> clients = new ArrayList<VideoPlayWebChromeClient>();

    public PlayWebViewVideoHelper() {
    }

    /**
     * Each call creates and registers a new client, so several WebViews can play fullscreen video
     * through the same container. With a null activity nothing is registered and v keeps its
     * current chrome client.
     */
    public void setWebViewForVideoPlay(Activity activity, WebView v, View viewToHide) {
        this.activity = activity;
        if (activity != null) {
            VideoPlayWebChromeClient client = new VideoPlayWebChromeClient();
            client.setViewToHide(viewToHide);
            client.setWebView(v);
            client.startBroadcastReceive(activity);
            clients.add(client);
            v.setWebChromeClient(client);
        }
    }

    public boolean inCustomView() {
        return videoViewDisplayed;
    }

    /**
     * Goes through the broadcast rather than a direct call, so every registered client runs
     * onHideCustomView; clients that are not showing a video return early.
     */
    public void hideCustomView() {
        sendBroadcast(ON_HIDE_CUSTOM_VIEW);
    }

    ///////////////////////////////////////////////////
    // ENABLE OR DISABLE ALL VIEWS (EXCEPT FOR ONE) ///
    ///////////////////////////////////////////////////

    public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled, View exceptThisView) {
        // Walks the tree depth first. exceptThisView is skipped together with its whole subtree,
        // so the video container and the video inside it keep their state while the rest of
        // mainContainer is switched.
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view != exceptThisView) {
                view.setEnabled(enabled);
                if (view instanceof ViewGroup) {
                    enableDisableViewGroup((ViewGroup) view, enabled, exceptThisView);
                }

            }
        }
    }

    /////////////////////////////////
    // CALLBACKS NEEDED BY ACTIVITY /
    /////////////////////////////////

    public void onPause() {
        sendBroadcast(ON_PAUSE);
    }

    public void onResume() {
        sendBroadcast(ON_RESUME);
    }

    /**
     * Leaving fullscreen on stop removes the video, sets the orientation back to portrait and
     * reloads the WebView.
     */
    public void onStop() {
        Log.d("webview", "webview on stop");
        if (inCustomView()) {
            hideCustomView();
        }
    }

    public void onDestroy() {
        // The receivers are on the app-wide manager: they would outlive the activity.
        for (VideoPlayWebChromeClient client : clients) {
            client.stopBroadcastReceive(activity);
        }
        // After clearing, a second onDestroy call finds nothing to unregister.
        clients.clear();
    }

    /**
     * Returns true to tell the caller that the Back press was used to leave fullscreen; false
     * leaves Back to the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && inCustomView()) {
            hideCustomView();
            return true;
        }
        return false;
    }

    /**
     * Delivery is asynchronous because LocalBroadcastManager posts to the main thread.
     * hideCustomView therefore returns before any client has reacted, and inCustomView can still
     * be true right after it.
     */
    private void sendBroadcast(String action) {
        if (activity != null) {
            Intent intent = new Intent(action);
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(activity);
            broadcaster.sendBroadcast(intent);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // WEBCHROMECLIENT THAT SHOWS FULLSCREEN VIDEO IN A SEPARATE CONTAINER  //
    ///////////////////////////////////////////////////////////////////////////

    class VideoPlayWebChromeClient extends WebChromeClient {
        /**
         * The custom view this client is showing, or null; it guards against showing twice and
         * against hiding when nothing is shown.
         */
        private View videoView;
        private WebView webView;
        private View viewToHide;

        public void setViewToHide(View viewToHide) {
            this.viewToHide = viewToHide;
        }

        public void setWebView(WebView webView) {
            this.webView = webView;
        }

        public void startBroadcastReceive(Activity activity) {
            LocalBroadcastManager.getInstance(activity).registerReceiver(onHideCustomViewReceiver, new IntentFilter(ON_HIDE_CUSTOM_VIEW));
        }

        public void stopBroadcastReceive(Activity activity) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(onHideCustomViewReceiver);
        }

        /**
         * The same instance is passed to register and to unregister, so the manager can match it.
         */
        private BroadcastReceiver onHideCustomViewReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onHideCustomView();
            }
        };

        /**
         * Routes the orientation-aware variant into the two-argument one; requestedOrientation is
         * ignored in favour of SCREEN_ORIENTATION_SENSOR.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            Log.d("webview", "webview on show video");
            onShowCustomView(view, callback);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d("webview", "webview on show video");
                // The orientation is unlocked before the already-shown check, so it changes even
                // when the new view is rejected.
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            if (videoView != null) {
                // A custom view is already shown.
                callback.onCustomViewHidden();
            } else {
                videoView = view;
                webView.setVisibility(View.GONE);
                videoViewDisplayed = true;

                // Add the custom view to its container.
                videoPresentationContainer = activity.findViewById(R.id.videoPresentationContainer);

                // The container is looked up again on each show and kept in the shared field, so
                // any client's onHideCustomView can hide it.
                videoPresentationContainer.setVisibility(View.VISIBLE);
                videoPresentationContainer.addView(view);
                // Stored so WebView can be told when the video is closed.
                videoViewCallback = callback;

                // Hide the given view
                if (viewToHide != null) {
                    viewToHide.setVisibility(View.INVISIBLE);
                }
                // Disables everything in mainContainer except the container, so taps cannot reach
                // the hidden page or other controls while the video plays.
                enableDisableViewGroup(activity.findViewById(R.id.mainContainer), false, videoPresentationContainer);
            }
        }

        @Override
        public void onHideCustomView() {
            // super runs before the guard, so it runs even for clients that show nothing.
            super.onHideCustomView();
            if (videoView == null)
                return;
            webView.setVisibility(View.VISIBLE);
            videoPresentationContainer.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);

            // The video view is detached and WebView is told through the stored callback before
            // the state is reset and the page reloads.
            videoPresentationContainer.removeView(videoView);
            videoViewCallback.onCustomViewHidden();
            if (viewToHide != null) {
                viewToHide.setVisibility(View.VISIBLE);
            }
            enableDisableViewGroup(activity.findViewById(R.id.mainContainer), true, videoPresentationContainer);

            videoView = null;
            videoViewDisplayed = false;
            // Locks the orientation back to portrait, undoing the sensor orientation set on show.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.d("webview", "reload webview");
            // Reloading returns the page to its initial state after playback.
            webView.reload();
        }


    }

}
