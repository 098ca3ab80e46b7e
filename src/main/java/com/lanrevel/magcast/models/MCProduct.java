/*
 * Models one purchasable magazine issue built from a server JSON element. It parses the issue's
 * fields, works out a numeric status and a price label, fetches and caches the cover bitmap, and
 * downloads the issue archive on background threads, resuming partial archives. It then unzips the
 * archive, records the published version in DownloadedIssueRepo and opens the full or text reader
 * activity. A per-issue flag in the "MyPreferences" file marks a download in progress, so a new
 * instance's constructor restarts an interrupted one. The static runningDownloads set stops a
 * second instance from restarting an issue that is already being fetched in this process. Each
 * change of state is broadcast as PRODUCT_STATUS_UPDATED with the product id, so listeners can
 * refresh.
 */
package com.lanrevel.magcast.models;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.BasePreviewActivity;
import com.lanrevel.magcast.activities.FullVersionActivity;
import com.lanrevel.magcast.activities.TextVersionActivity;
import com.lanrevel.magcast.constants.Constants;
import com.lanrevel.magcast.helpers.Decompress;
import com.lanrevel.magcast.helpers.HashingHelper;
import com.lanrevel.magcast.helpers.HttpRequestHelper;
import com.lanrevel.magcast.helpers.MCAlertDialog;
import com.lanrevel.magcast.helpers.MCAnalyticsHelper;
import com.lanrevel.magcast.helpers.MCPublisher;
import com.lanrevel.magcast.utils.DownloadedIssueRepo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MCProduct extends MCBaseProduct {
    /**
     * Intent action of the broadcast sent by sendProductDidUpdateNotification; the extra
     * "productId" tells listeners which product changed.
     */
    public static final String PRODUCT_STATUS_UPDATED = "productStatusDidUpdate";
    /**
     * Preference key set to true in "MyPreferences" when any issue's archive download begins.
     */
    public static final String PRODUCT_WAS_DOWNLOADED = "productWasDownloaded";
    /**
     * Preference key set to true in "MyPreferences" after a successful purchase.
     */
    public static final String PRODUCT_WAS_PURCHASED = "productWasPurchased";

    private String iosProductId;
    private String coverPath;
    /**
     * 0 means full version, 1 means text version and 2 means both, in which case view falls back
     * to defaultDisplayType.
     */
    private int displayType;
    /**
     * 1 when the server's default is "text", otherwise 0; it is used only when displayType is 2.
     */
    private int defaultDisplayType;
    private Date date;
    private String formattedDate;
    private boolean available;
    private boolean free;
    private boolean purchased;
    private boolean invisible;
    private String issueNo;
    private boolean special;
    private boolean subscribersOnly;
    private String summary;
    /**
     * Server version of the issue, compared with the value stored at download time to detect an
     * outdated copy (status 6).
     */
    private int published;
    /**
     * True from the start of a download until its background thread finishes; while it is true,
     * getStatus reports 1.
     */
    private boolean downloading;
    // Issues whose download runs in this process, whichever instance started it: each refresh builds new instances.
    private static final Set<String> runningDownloads = Collections.synchronizedSet(new HashSet<String>());
    private boolean needUpdate;
    /**
     * Bytes of the archive on disk so far, including any part kept from an earlier, interrupted
     * download.
     */
    private long downloaded;
    /**
     * Expected total archive size in bytes; with downloaded it gives the progress of a running
     * download.
     */
    private long fileSize;
    /**
     * Set by cancelCoverDownload and consumed by the next server fetch of the cover.
     */
    private boolean cancelCoverDownload;
    private String videoHtml;
    /**
     * Server's "result" text from a failed download request, appended to the error dialog.
     */
    private String errorString;
    private DownloadedIssueRepo downloadedIssueRepo;

    public MCProduct(JSONObject jsonIssueElement, Context context) {
        super(jsonIssueElement, context);
        downloadedIssueRepo = new DownloadedIssueRepo(context);
        // Must run before restoreDownload, which needs issueNo for the preference key and the repo
        // for getStatus.
        updateProduct(jsonIssueElement);
        restoreDownload();
    }

    @Override
    public String getProductType() {
        return "inapp";
    }

    @Override
    public String savePlayStorePurchaseUrl() {
        return Constants.SERVER_PRODUCTS_URL + "/android_purchase";
    }

    @Override
    public void succesfullPurchase() {
        // purchasing is true only for a purchase started through setPurchasing; only then does the
        // issue download at once. getStatus still returns 4 here, so download's status check lets
        // it through.
        if (purchasing) {
            download();
        }

        this.purchased = true;
        purchasing = false;

        // Save purchased flag to preferences
        final SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(MCProduct.PRODUCT_WAS_PURCHASED, true);
        editor.apply();

        sendProductDidUpdateNotification();
    }

    @Override
    public void failedToPurchase() {
        // Clearing the flag lets getStatus fall back from 4 to 3 or 0 before listeners are told.
        purchasing = false;
        sendProductDidUpdateNotification();
    }

    // Product updating
    public boolean updateProduct(JSONObject jsonIssueElement) {


        // Each key is read on its own: a missing key throws JSONException and leaves that field as
        // it was, so a partial JSON refreshes only the keys it carries.
        try {
            productId = jsonIssueElement.getString("androidProductId");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        // An empty id is replaced so the download URL and getDestinationPath get a non-empty
        // product segment.
        if (productId.length() == 0)
        {
            productId="falseproductid";
        }

        try {
            iosProductId = jsonIssueElement.getString("productID");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        try {
            this.available = jsonIssueElement.getBoolean("available");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        try {
            // "text" maps to 1; any other value maps to 0.
            String displayTypeText = jsonIssueElement.getString("iPhoneDefaultDisplayType");
            if (displayTypeText.equals("text")) {
                defaultDisplayType = 1;
            }
            else {
                defaultDisplayType = 0;
            }
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        try {
            // "text" maps to 1 and "all" to 2; any other value maps to 0.
            String displayTypeText = jsonIssueElement.getString("displayType");
            if (displayTypeText.equals("text")) {
                displayType = 1;
            }
            else if (displayTypeText.equals("all")) {
                displayType = 2;
            }
            else {
                displayType = 0;
            }
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        try {
            this.coverPath = jsonIssueElement.getString("coverPath");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        try {
            this.published = jsonIssueElement.getInt("published");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        try {
            this.purchased = jsonIssueElement.getBoolean("purchased");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        // Date
        String dateString = null;
        try {
            dateString = jsonIssueElement.getString("date");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        if (dateString != null) {
            //We need to convert the dateString to a readable date
            try {
                // Pattern is year-month-day, hours:minutes:seconds, then a zone name. On a parse
                // failure date keeps its earlier value, and that value is formatted below.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());
                date = dateFormat.parse(dateString);
            } catch (ParseException e) {
            }

            if (date != null) {
                // Full month name, two-digit day and four-digit year, in the device locale.
                SimpleDateFormat df = new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault());
                formattedDate = df.format(date);
            }
        }

        try {
            this.free = jsonIssueElement.getBoolean("isFree");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        //isInvisible
        try {
            this.invisible = jsonIssueElement.getBoolean("isInvisible");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        //Issue No
        try {
            issueNo = jsonIssueElement.getString("issueNo");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        //isSpecial
        try {
            this.special = jsonIssueElement.getBoolean("isSpecial");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        //isSubscribersOnly
        try {
            this.subscribersOnly = jsonIssueElement.getBoolean("isSubscribersOnly");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        //Summary
        try {
            summary = jsonIssueElement.getString("summary");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }

        //Video HTML
        try {
            videoHtml = jsonIssueElement.getString("videoHtml");
        } catch (JSONException e) {
            // Do nothing if do not have the key
        }
        // Returns false in every case, whatever changed.
        return false;
    }

    // Getters
    public boolean isAvailable() {
        return available;
    }
    public String getCoverPath() {
        return coverPath;
    }
    public int getDefaultDisplayType() {
        return defaultDisplayType;
    }
    public int getDisplayType() {
        return displayType;
    }
    public Date getDate() {
        return date;
    }
    public boolean isDownloading() {
        return downloading;
    }
    public long getDownloaded() {
        return downloaded;
    }
    public long getFileSize() {
        return fileSize;
    }
    public String getFormattedDate() {
        return formattedDate;
    }
    public boolean isFree() {
        return free;
    }
    public String getIosProductId() {
        return iosProductId;
    }
    public String getIssueNo() {
        return issueNo;
    }
    @Override
    public String getName() {
        // Also used in the analytics event names for view, download and delete.
        return "Mag Issue " + getIssueNo();
    }
    public boolean isNeedUpdate() {
        return needUpdate;
    }
    public int getPublished() {
        return published;
    }
    public boolean isPurchased() {
        return purchased;
    }
    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }
    public boolean isInvisible() {
        return invisible;
    }
    public boolean isSpecial() {
        return special;
    }
    public boolean isSubscribersOnly() {
        return subscribersOnly;
    }
    public String getSummary() {
        return summary;
    }

    // 0: can't download, 1: downloading, 2: downloaded, 3: can download, 4: purchasing, 6: outdated
    public int getStatus() {
        // Base is 3 (can download) when purchased or free, else 0. The checks below override it,
        // with downloading first, then purchasing, then downloaded.
        int status = purchased || free ? 3 : 0;

        if (downloading) {
            status = 1;
        }
        else if (isPurchasing()) {
            status = 4;
        }
        else if (isDownloaded()) {
            // Files on disk give 2 unless the repo holds an older published value. For example,
            // stored 3 against server 5 gives 6, even for an issue that is neither free nor
            // purchased.
            status = !isDownloadedVersionCurrent() ? 6 : 2;
        }

        return status;
    }

    @Override
    public String getPrice() {
        // Labels are chosen in order: subscribers-only, special, update, then purchased or free,
        // then the store price.
        if (isSubscribersOnly()) {
            return context.getString(R.string.subscribers_only);
        }
        else if (isSpecial()) {
            return context.getString(R.string.special_issue);
        }
        else if (needUpdate) {
            return context.getString(R.string.update);
        }
        else if (free || getStatus() == 3 || getStatus() == 2 || getStatus() == 1) {
            // A free issue shows the free label; a paid one with status 1, 2 or 3 shows the
            // purchased label. Statuses 4 and 6 on a paid issue reach super.getPrice.
            return (!free && (getStatus() == 3 || getStatus() == 2 || getStatus() == 1)) ? context.getString(R.string.purchased) : (free ? context.getString(R.string.free) : "");
        }
        else {
            return super.getPrice();
        }

    }


    // Video
    public String getVideoHtml() {
        return videoHtml;
    }

    // Cover bitmap
    public Bitmap getCoverBitmap() {
        // Clears any earlier cancel; a cancel made during this call still stops the next server
        // fetch.
        cancelCoverDownload = false;

        // Look at cache
        Bitmap coverBitmap = getCoverBitmapFromCache();

        // Download from server if have error
        if (coverBitmap == null || coverBitmap.getByteCount() < 10000) {
            coverBitmap = downloadCoverBitmapFromServer();

            // At most three more fetches, and only while a too-small bitmap comes back; a null
            // result from a network failure or a cancel stops the loop at once. Network I/O and
            // sleeps make this unfit for the UI thread.
            int downloadAttempt = 0;
            while (coverBitmap != null && coverBitmap.getByteCount() < 10000 && downloadAttempt < 3) {
                coverBitmap = downloadCoverBitmapFromServer();
                downloadAttempt++;
            }

            // Only a large enough bitmap is cached; otherwise the caller gets null.
            if (coverBitmap == null || coverBitmap.getByteCount() < 10000) {
                coverBitmap = null;
            }
            else {
                saveCoverBitmapInCache(coverBitmap);
            }
        }

        return coverBitmap;
    }

    private Bitmap getCoverBitmapFromCache() {
        // Reads the cached PNG from app-private internal storage; a missing file gives null and a
        // logged stack trace.
        Bitmap bm = null;
        try {
            String coverPathInCache = getIssueCoverPath();
            InputStream fis = context.openFileInput(coverPathInCache);
            bm = BitmapFactory.decodeStream(fis);
            fis.close();
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }

    private Bitmap downloadCoverBitmapFromServer() {
        try {
            // 200 ms pause before each fetch; the cancel flag and interrupt status are checked
            // only after it.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // Kept for the check below: the interrupt cancels this download.
            Thread.currentThread().interrupt();
        }

        Thread thread = Thread.currentThread();
        if (!cancelCoverDownload && !thread.isInterrupted()) {

            Bitmap coverBitmap = null;
            try {
                URL url = new URL(getCoverPath());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                try (InputStream input = connection.getInputStream()) {
                    // decodeStream returns null for data it cannot decode, which the caller treats
                    // like a failed fetch.
                    coverBitmap = BitmapFactory.decodeStream(input);
                } finally {
                    connection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return coverBitmap;
        }
        else {
            // A cancel is used up by one fetch, so a later getCoverBitmap call fetches normally.
            cancelCoverDownload = false;
            return null;
        }
    }

    private void saveCoverBitmapInCache(Bitmap bitmapToSave) {
        if (bitmapToSave != null) {
            //Cache the Bitmap
            try {
                String filename = getIssueCoverPath();
                FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmapToSave.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getIssueCoverPath() {
        // The name depends only on the issue number, so products sharing an issue number share one
        // cached cover.
        return "issue" + getIssueNo() + ".png";
    }

    public void cancelCoverDownload() {
        // Affects only a fetch that has not yet passed its check, not one already connected.
        cancelCoverDownload = true;
    }

    public void setPurchasing(boolean purchasing) {
        // Broadcast so listeners see status 4 while the store flow runs.
        this.purchasing = purchasing;
        sendProductDidUpdateNotification();
    }

    /**
     * Asks for confirmation first. Confirming deletes the issue folder and its repo record, so
     * isDownloaded turns false and status falls back to 3 or 0. The context must be able to host a
     * dialog.
     */
    public void archive(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.archive_alert_title));
        builder.setMessage(context.getString(R.string.archive_alert_text));
        builder.setPositiveButton(context.getString(R.string.archive), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                File issueFileDestination = new File(getDestinationPath());
                deleteRecursive(issueFileDestination);

                downloadedIssueRepo.delete(new DownloadedIssueModel(issueNo, published));

                sendProductDidUpdateNotification();
                MCAnalyticsHelper.logEvent("Delete " + MCProduct.this.getName(), true, MCProduct.this.getContext());

            }
        })
                .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void deleteRecursive(File fileOrDirectory) {
        // Depth-first: children go before their folder, because File.delete fails on a non-empty
        // directory. Delete results are not checked.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Runs on its own thread and removes the old copy before fetching the new one. download starts
     * yet another thread, so this thread ends soon after.
     */
    public void downloadUpdatedIssue() {
        new Thread(new Runnable() {
            public void run() {
                boolean error = false;
                boolean triedDownload = false;
                try {
                    // Deleting the folder also removes any leftover archive.zip, which
                    // downloadIssueWithContentUrl would otherwise resume as a partial download.
                    File issueFileDestination = new File(getDestinationPath());
                    deleteRecursive(issueFileDestination);

                    downloadedIssueRepo.delete(new DownloadedIssueModel(issueNo, published));

                    sendProductDidUpdateNotification();
                    MCAnalyticsHelper.logEvent("Delete " + MCProduct.this.getName(), true, MCProduct.this.getContext());


                    // Try download
                    try {
                        download();
                        triedDownload = true;
                    } catch (Exception e) {
                        triedDownload = true;
                        error = true;
                    }
                }
                catch (Exception e2) {
                    error = true;
                }

                // Show error
                if (error) {
                    // Picks the message: a failure during or after the download call gives the
                    // generic update error, an earlier failure gives the server error text.
                    final boolean finalTriedDownload = triedDownload;

                    // getContext must be an Activity; the dialog is posted to its UI thread.
                    Activity activity = (Activity) getContext();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (finalTriedDownload) {
                                MCAlertDialog.showErrorWithText(
                                        "An error occured while updating issue. Please try again.",
                                        getContext());
                            } else {
                                MCAlertDialog.showErrorWithText(
                                        String.format(MCProduct.this.context.getString(R.string.cant_get_issue_from_server) + "\n" + errorString),
                                        getContext());

                            }
                        }
                    });
                }


                // A started download clears it itself when it ends.
                if (error) {
                    downloading = false;
                }
                sendProductDidUpdateNotification();

            }
        }).start();


    }

    public void download() {
        // Skips when a download is running (1) or a current copy is on disk (2); an outdated copy
        // (6) is fetched again.
        if (getStatus() != 1 && getStatus() != 2) {
            // Starts from 0; downloadIssueWithContentUrl raises it to the length of any partial
            // archive on disk.
            downloaded = 0;
            downloading = true;
            // Registered before the thread starts, so an instance built meanwhile skips this issue
            // in restoreDownload.
            runningDownloads.add(issueNo);
            sendProductDidUpdateNotification();

            new Thread(new Runnable() {
                public void run() {
                    boolean error = true;
                    try {
                        // The free-issue event is logged only when isHasBranchUserCode holds; a
                        // JSONException there is logged and the download goes on.
                        if(MCProduct.this.isFree() &&
                                MCPublisher.sharedPublisher(context).isHasBranchUserCode(MCProduct.this.context)) {
                            Log.i("ContentValues", "FREE ISSUE LOG ~~~~~");
                            try {
                                HttpRequestHelper.logEventWithEventCode("android_free_issue_download", MCProduct.this.context);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        String url;

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // The "isUsingNewURL" preference picks the first server to ask for the
                        // archive path.
                        if(prefs.getBoolean("isUsingNewURL", false)){
                            url= Constants.NEW_SERVER_PRODUCTS_URL + "/" + getProductId();
                        }else{
                            url= Constants.SERVER_PRODUCTS_URL + "/" + getProductId();
                        }

                        JSONObject downloadURLResponse = HttpRequestHelper.makePostRequest(url, null, getContext());
                        Log.d("ContentValues", "run: " + url);
                        // Success needs a non-null response with status "success"; a missing key
                        // throws JSONException, which the outer catch turns into the error path.
                        boolean success = downloadURLResponse != null && downloadURLResponse.getString("status").equals("success");

                        if (success) {
                            JSONObject downloadURLJSONResult = downloadURLResponse.getJSONObject("result");
                            String downloadPath = downloadURLJSONResult.getString("zipPath");
                            downloadIssueWithContentUrl(downloadPath);
                            error = false;
                        }else{


                            // On failure the request is repeated against the new server URL, even
                            // when the first attempt already used it.
                            url= Constants.NEW_SERVER_PRODUCTS_URL + "/" + getProductId();
                            JSONObject newURLResponse = HttpRequestHelper.makePostRequest(url, null, getContext());
                            Log.d("ContentValues", "run: " + url);
                            success = newURLResponse != null && newURLResponse.getString("status").equals("success");

                            if (success) {
                                JSONObject downloadURLJSONResult = newURLResponse.getJSONObject("result");
                                String downloadPath = downloadURLJSONResult.getString("zipPath");
                                downloadIssueWithContentUrl(downloadPath);
                                error = false;
                            } else {

                                // errorString is taken only from the first response.
                                if (downloadURLResponse != null) {
                                    errorString = downloadURLResponse.getString("result");
                                }
                            }
                        }

                    } catch (Exception ignored) {
                    }

                    if (error) {
                        Activity activity = (Activity) getContext();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Subscribers-only issues not yet purchased get the subscription
                                // message instead of the server text.
                                if (isSubscribersOnly() && !isPurchased()) {
                                    MCAlertDialog.showErrorWithText(
                                            context.getString(R.string.you_should_be_active_subscriber_to_download),
                                            getContext());
                                }
                                else {
                                    MCAlertDialog.showErrorWithText(
                                            String.format(MCProduct.this.context.getString(R.string.cant_get_issue_from_server) + "\n" + errorString),
                                            getContext());
                                }
                            }
                        });
                    }

                    // Runs on success and failure alike, so status leaves 1 and listeners refresh.
                    downloading = false;
                    runningDownloads.remove(issueNo);
                    sendProductDidUpdateNotification();
                }
            }).start();
        }
    }

    /**
     * Unlike download, there is no status check, so a call while downloading starts a second
     * thread on the same archive.
     */
    public void downloadForFree() {
        downloaded = 0;
        downloading = true;
        runningDownloads.add(issueNo);
        sendProductDidUpdateNotification();

        new Thread(new Runnable() {
            public void run() {
                boolean error = true;
                try {
                    final String vks = "mca" + issueNo + "------" + getProductId() + "product";
                    String vkMD5 = HashingHelper.md5(vks);
                    // The request path adds the HashingHelper.md5 value of a string built from the
                    // issue number and product id; only the default server URL is tried.
                    JSONObject downloadURLResponse = HttpRequestHelper.makePostRequest(Constants.SERVER_PRODUCTS_URL + "/" + getProductId() + "/" + vkMD5, null, getContext());
                    error = downloadURLResponse == null || !downloadURLResponse.getString("status").equals("success");

                    if (!error) {
                        JSONObject downloadURLJSONResult = downloadURLResponse.getJSONObject("result");
                        String downloadPath = downloadURLJSONResult.getString("zipPath");
                        downloadIssueWithContentUrl(downloadPath);
                    }
                } catch (Exception e) {
                    error = true;
                }

                if (error) {
                    Activity activity = (Activity) getContext();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The message here carries no server error text.
                            MCAlertDialog.showErrorWithText(context.getString(R.string.cant_get_issue_from_server), getContext());
                        }
                    });
                }

                downloading = false;
                runningDownloads.remove(issueNo);
                sendProductDidUpdateNotification();
            }
        }).start();

    }

    /**
     * Runs on a download thread; throws IOException when the fetch or extraction fails.
     */
    private void downloadIssueWithContentUrl(String contentUrl) throws IOException {
        // Save download status to preferences
        final SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously, so the in-progress flag is on disk before any bytes arrive.
        // If the process dies, restoreDownload finds it and resumes. The flag is removed only
        // after a successful extraction.
        editor.putBoolean(getDownloadKey(), true);
        editor.putBoolean(PRODUCT_WAS_DOWNLOADED, true);
        editor.commit();

        // Destination
        String downloadDestination = getDestinationPath() + "archive.zip";

        // Resume from a partially downloaded archive
        File destinationFile = new File(downloadDestination);
        if (destinationFile.exists()) {
            downloaded = destinationFile.length();
        }

        // Url
        URL url = new URL(contentUrl);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Asks for the bytes from the current offset on; with 400000 bytes on disk the header is
        // "bytes=400000-".
        connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
        connection.setDoInput(true);

        // A server that ignores the range sends the whole archive: it replaces the part on disk.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
            downloaded = 0;
        }
        // The whole archive: the part on disk and what is still to come.
        fileSize = downloaded + connection.getContentLength();

        //Download
        File issueFileDestination = new File(getDestinationPath());
        // The folder may be missing on a first download or after archive deletes it.
        if (!issueFileDestination.exists()) {
            issueFileDestination.mkdirs();
        }

        try (InputStream in = connection.getInputStream();
             BufferedInputStream bin = new BufferedInputStream(in);
             FileOutputStream out = downloaded == 0 ? new FileOutputStream(downloadDestination) : new FileOutputStream(
                     downloadDestination, true);
             BufferedOutputStream bout = new BufferedOutputStream(out, 1024)) {

            byte[] data = new byte[1024];
            int read = 0;
            int stepNumber = 0;
            // read returns -1 at end of stream. A failure mid-stream leaves the partial archive
            // and the preference flag in place for a later resume.
            while ((read = bin.read(data, 0, 1024)) >= 0) {
                bout.write(data, 0, read);
                downloaded += read;
                stepNumber++;
                // Progress broadcast every 100 reads of at most 1024 bytes each, so at most about
                // every 100 KB.
                if (stepNumber % 100 == 0) {
                    sendProductDidUpdateNotification();
                }
            }
        } finally {
            connection.disconnect();
        }

        //Extract the archive
        Decompress decompress = new Decompress(downloadDestination, getDestinationPath());
        if (!decompress.unzip()) {
            // What was extracted is incomplete: the next download starts from nothing.
            deleteRecursive(new File(getDestinationPath()));
            throw new IOException("The issue's archive could not be extracted");
        }
        try {
            File downloadFile = new File(downloadDestination);
            // archive.zip must go: isDownloaded reports false while it exists.
            downloadFile.delete();

            // Clearing the flag stops restoreDownload from restarting a finished issue.
            editor.remove(getDownloadKey());
            editor.commit();

            // Stores the published value that isDownloadedVersionCurrent later compares.
            downloadedIssueRepo.insert(new DownloadedIssueModel(issueNo, published));

            MCAnalyticsHelper.logEvent("Download " + getName(), true, getContext());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Download restoring
    private void restoreDownload() {
        final SharedPreferences prefs = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        boolean needToRestoreDownload = prefs.getBoolean(getDownloadKey(), false);
        // Restarts only when a download was left unfinished, this instance is not downloading and
        // no thread in this process is fetching the issue.
        if (needToRestoreDownload && getStatus() != 1 && !runningDownloads.contains(issueNo)) {
            download();
        }
    }

    private String getDownloadKey() {
        // Per-issue preference key in "MyPreferences"; it is present only while an archive
        // download is unfinished.
        return "downloadIssue" + issueNo;
    }

    public boolean isDownloaded() {
        File issueFileDestination = new File(getDestinationPath());
        File archiveFile = new File(getDestinationPath() + "archive.zip");
        File[] files = issueFileDestination.listFiles();

        // True only when the issue folder has at least one entry and no archive.zip. For example,
        // a folder holding just archive.zip counts as not downloaded.
        return !(files == null || files.length == 0 ||
                archiveFile.exists());
    }

    public boolean isDownloadedVersionCurrent() {
        // Defaults to true, and any exception (for example, no stored record) keeps it. It is
        // false only when the stored published value is lower than the current one.
        boolean result = true;

        try {
            DownloadedIssueModel downloadedIssueModel = downloadedIssueRepo.getDownloadedIssue(issueNo);

            downloadedIssueRepo.getAllDownloadedIssues();
            if (downloadedIssueModel.getPublished() < published) {
                result = false;
            }
        } catch (Exception e) {
        }

        return result;
    }

    public String getDestinationPath() {
        if (context != null) {
            // App-specific external storage plus magcastappFiles/<productId>/. The trailing slash
            // lets callers append "archive.zip".
            return context.getExternalFilesDir(null).getAbsolutePath()
                    + "/magcastappFiles/" + getProductId() + "/";
        } else {
            // Without a context the path is empty, so files resolve relative to the process
            // directory.
            return "";
        }
    }

    @Override
    public void sendProductDidUpdateNotification() {
        Intent intent = new Intent(PRODUCT_STATUS_UPDATED);
        // The receivers share one action, so this id is what tells them which product changed.
        intent.putExtra("productId", getProductId());
        broadCastManager.sendBroadcast(intent);
    }

    // View
    public void view(Activity parentActivity) {
        SharedPreferences prefs = parentActivity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // A saved choice for this issue wins. Otherwise displayType 0 gives 0, 2 gives
        // defaultDisplayType and any other value gives 1. Any nonzero result opens the text
        // version.
        int displayTypeFromPrefs = prefs.getInt(getDisplayTypeKey(),
                (displayType == 0) ? 0 : ((displayType == 2) ? defaultDisplayType : 1));
        if (displayTypeFromPrefs == 0) {
            viewFullVersion(parentActivity);
        } else {
            viewTextVersion(parentActivity);
        }

        MCAnalyticsHelper.logEvent("View " + getName(), true, getContext());
    }

    public void viewFullVersion(Activity parentActivity) {
        Intent fullIntent = new Intent(parentActivity, FullVersionActivity.class);
        displayIntentWithType(fullIntent, 0, parentActivity);
    }

    public void viewTextVersion(Activity parentActivity) {
        Intent textIntent = new Intent(parentActivity, TextVersionActivity.class);
        displayIntentWithType(textIntent, 1, parentActivity);
    }

    private void displayIntentWithType(Intent intent, int type, Activity parentActivity) {
        //Cache preference type

        SharedPreferences prefs = parentActivity.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Remembers the version opened, so the next view of this issue opens the same one.
        editor.putInt(getDisplayTypeKey(), type);
        editor.commit();

        //Pass issue number
        Bundle bundle = new Bundle();
        bundle.putString("issueNo", issueNo);
        intent.putExtras(bundle);
        // BasePreviewActivity.RESULT_CODE is passed as the request code, and the reader finds the
        // issue by the "issueNo" extra.
        parentActivity.startActivityForResult(intent, BasePreviewActivity.RESULT_CODE);
    }

    public String getDisplayTypeKey() {
        // Key in "MyPreferences" holding the last display type opened for this issue.
        return "issue" + issueNo + "DisplayType";
    }
}
