/*
 * Decides what an activity does with a URL taken from a WebView. performAction sorts the URL by
 * prefix and suffix into local commands (issue purchase or download, subscriptions, home screen,
 * info popup, page jump), mail links, market links, PDFs, inline HTML or other links. It hands
 * each kind to a private method and returns false for the cases it leaves to its caller. The
 * handlers look products up through MCPublisher.sharedPublisher and report results with
 * MCAlertDialog. The popup's own WebView sends its links back into performAction on a new helper.
 */
package com.lanrevel.magcast.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.altaren.bcdjbfdigbffei.R;
import com.lanrevel.magcast.activities.BasePreviewActivity;
import com.lanrevel.magcast.activities.SubscriptionActivity;
import com.lanrevel.magcast.activities.WebViewActivity;
import com.lanrevel.magcast.models.MCMagazine;
import com.lanrevel.magcast.models.MCProduct;
import com.lanrevel.magcast.models.MCSubscriptionProduct;

import java.net.URLDecoder;

public class UrlActionHelper {

    public boolean performAction(String url, Activity activity, ViewGroup rootView) {

        boolean isLocalLink = url.startsWith("file:///") || url.startsWith("?mca_");

        boolean isEmailLink = url.startsWith("mailto:");

        boolean isMarketplaceUrl = url.startsWith("market://");

        boolean isTryingToOpenPdf = url.endsWith(".pdf");

        boolean isDataHTML = url.startsWith("data:text/html;");

        if (isLocalLink) {

            String filename = url.substring(url.lastIndexOf('/') + 1);

            boolean isPurchaseUrl = filename.contains("mca_issue_purchase=");

            boolean isDownloadUrl = filename.contains("mca_issue_download=");

            boolean isSubscriptionPurchaseUrl = filename.contains("mca_subscription_purchase=");

            boolean isAllSubscriptionsUrl = filename.contains("mca_all_subscriptions");

            boolean isGoToHomeScreenUrl = filename.contains("mca_go_to_home_screen");

            boolean isOpenToolbar = filename.contains("mca_display_toolbar=");

            boolean isNotParametrized = !filename.contains("?");

            boolean isHtmlFile = filename.endsWith(".html");

            // The first matching command wins, so a filename that holds both the purchase and the
            // download key starts a purchase.
            if (isPurchaseUrl) {
                startIssuePurchaseWithUrl(url, activity);
            } else if (isDownloadUrl) {
                startIssueDownloadWithUrl(url, activity);
            } else if (isSubscriptionPurchaseUrl) {
                startSubscriptionPurchaseWithUrl(url, activity);
            } else if (isAllSubscriptionsUrl) {
                showAllSubscriptions(activity);
            } else if (isGoToHomeScreenUrl) {
                activity.finish();
            } else if (isOpenToolbar) {
                displayPopoverBox(url, activity, rootView);
            } else if (isNotParametrized && isHtmlFile) {
                if (activity instanceof BasePreviewActivity) {
                    BasePreviewActivity previewActivity = (BasePreviewActivity) activity;
                    previewActivity.goToPageWithFilename(filename);
                }
            } else {
                // A local link with parameters but no known command, or a non-HTML file, is left
                // to the caller.
                return false;
            }
        } else if (isEmailLink) {
            mailToWithUrl(url, activity);
        } else if (isMarketplaceUrl) {
            openLinkInExternalBrowser(url, activity);
        } else if (isTryingToOpenPdf) {
            openPdf(url, activity);
        } else if (isDataHTML) {
            // Url is inline html data
            return false;
        } else {
            // external link
            Intent intent = new Intent(activity, WebViewActivity.class);
            // The URL and the two bar flags travel to WebViewActivity as extras.
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putBoolean("displayTopBar", true);
            bundle.putBoolean("displayBottomBar", false);
            intent.putExtras(bundle);
            activity.startActivity(intent);
        }
        return true;
    }

    /**
     * The value is everything after the last '?' minus the key. ?mca_issue_purchase=12 gives 12,
     * while ?mca_issue_purchase=12&a=b gives 12&a=b, which issueWithIssueNo then has to match.
     */
    private void startIssuePurchaseWithUrl(String url, Activity activity) {
        String issueNo = url.substring(url.lastIndexOf('?') + 1);
        issueNo = issueNo.replace("mca_issue_purchase=", "");
        MCPublisher publisher = MCPublisher.sharedPublisher(activity);
        MCProduct product = publisher.issueWithIssueNo(issueNo);
        // Status 0 starts a Play Store purchase and status 4 is silently ignored. Any other status
        // gets the already-purchased notice, and an unknown issue number gets an error.
        if (product != null && product.getStatus() == 0) {
            product.purchase(MCPurchaseHelper.PlayStoreBillingHelper);
        } else if (product != null && product.getStatus() == 4) {
            // Nothing to do here.
        } else if (product != null) {
            MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.issue_is_already_purchased), activity);
        } else {
            MCAlertDialog.showErrorWithText(activity.getString(R.string.cant_find_product), activity);
        }
    }

    private void startIssueDownloadWithUrl(String url, Activity activity) {
        String issueNo = url.substring(url.lastIndexOf('?') + 1);
        issueNo = issueNo.replace("mca_issue_download=", "");
        MCPublisher publisher = MCPublisher.sharedPublisher(activity);
        MCProduct product = publisher.issueWithIssueNo(issueNo);
        // Only status 0 starts a free download. Every other status, including 4, reports the issue
        // as already downloaded.
        if (product != null && product.getStatus() == 0) {
            product.downloadForFree();
            MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.issue_is_downloading), activity);
        } else if (product != null) {
            MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.issue_is_already_downloaded), activity);
        } else {
            MCAlertDialog.showErrorWithText(activity.getString(R.string.cant_find_product), activity);
        }
    }

    private void startSubscriptionPurchaseWithUrl(String url, Activity activity) {
        String magsubNo = url.substring(url.lastIndexOf('?') + 1);
        magsubNo = magsubNo.replace("mca_subscription_purchase=", "");
        MCPublisher publisher = MCPublisher.sharedPublisher(activity);
        MCMagazine magazine = publisher.getMagazine();
        // Like an issue link's, further parameters stay in the value; a value that is not a number
        // matches no subscription.
        MCSubscriptionProduct product = null;
        try {
            product = publisher.subscriptionProductWithMagsubNo(Integer.parseInt(magsubNo));
        } catch (NumberFormatException ignored) {
        }
        // A purchase needs both a found product and subscription status 0. With status 1 the
        // subscribed notice shows even if the number matched nothing. Every other case, such as
        // ?mca_subscription_purchase=abc with status 0, shows the cannot-find error.
        if (product != null && magazine.getSubscriptionStatus() == 0) {
            product.purchase(MCPurchaseHelper.PlayStoreBillingHelper);
        } else if (magazine.getSubscriptionStatus() == 1) {
            MCAlertDialog.showAlert(activity.getString(R.string.thank_you), activity.getString(R.string.you_are_subscribed), activity);
        } else {
            MCAlertDialog.showErrorWithText(activity.getString(R.string.cant_find_product), activity);
        }
    }


    private void showAllSubscriptions(Activity activity) {
        MCMagazine magazine = MCPublisher.sharedPublisher(activity).getMagazine();
        // A subscribed user gets the subscribed text as an error dialog instead of the
        // subscription list.
        if (magazine.getSubscriptionStatus() == 1) {
            MCAlertDialog.showErrorWithText(activity.getString(R.string.you_are_subscribed), activity);
        } else {
            Intent intent = new Intent(activity, SubscriptionActivity.class);
            activity.startActivity(intent);
        }
    }

    private void mailToWithUrl(String url, Activity activity) {
        // MailTo splits the mailto URL into recipients, subject, body and cc; getCc is null when
        // the URL gives no cc, which newEmailIntent checks.
        MailTo mt = MailTo.parse(url);
        try {
            activity.startActivity(newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc()));
        } catch (ActivityNotFoundException ex) {
            // With no mail app nothing is shown, as for other outside links.
            ex.printStackTrace();
        }
    }

    private void openLinkInExternalBrowser(String urlString, Activity activity) {
        Uri uri = Uri.parse(urlString);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
            // The analytics event is logged only after startActivity returns, so a missing handler
            // skips both and only prints the stack trace.
            if (activity instanceof BasePreviewActivity) {
                BasePreviewActivity previewActivity = (BasePreviewActivity) activity;
                // The event text names the product, the current page index and the link.
                MCAnalyticsHelper.logEvent("Issue " + previewActivity.getProduct() + " - Page " + previewActivity.getCurrentPageIndex() + " - Link: " + urlString, false, activity);
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private void openPdf(String urlString, Activity activity) {
        try {
            Uri uri = Uri.parse(urlString);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);

            if (activity instanceof BasePreviewActivity) {
                BasePreviewActivity previewActivity = (BasePreviewActivity) activity;
                MCAnalyticsHelper.logEvent("Issue " + previewActivity.getProduct() + " - Page " + previewActivity.getCurrentPageIndex() + " - Link: " + urlString, false, activity);
            }

        } catch (ActivityNotFoundException ex) {
            // Without a PDF viewer, the same URL is retried as a plain view intent with no MIME
            // type; that path also logs the analytics event if it succeeds.
            openLinkInExternalBrowser(urlString, activity);
        }
    }

    /**
     * The message/rfc822 type limits the choice of handler to apps that take mail.
     */
    private Intent newEmailIntent(String address, String subject, String body, String cc) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (cc != null) {
            // Mail apps read the copy addresses as an array, like EXTRA_EMAIL.
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        intent.setType("message/rfc822");
        return intent;
    }

    private void displayPopoverBox(String url, final Activity activity, final ViewGroup rootView) {
        // Example: ?mca_display_toolbar=&content=%3Cb%3EHi%3C%2Fb%3E leaves
        // content=%3Cb%3EHi%3C%2Fb%3E once the marker is removed, and its value is decoded below
        // to <b>Hi</b>.
        String infoboxParams = url.substring(url.lastIndexOf('?') + 1);
        String infoboxPureHtml = "";
        infoboxParams = infoboxParams.replace("mca_display_toolbar=&", "");
        String[] rawPairs = infoboxParams.split("&");
        for (String rawPair : rawPairs) {
            // The limit of 2 keeps any '=' inside the value. Pairs without '=' are skipped, and
            // when content appears more than once the last one wins.
            String[] pair = rawPair.split("=", 2);
            if (pair.length == 2) {
                String key = pair[0];
                String value = pair[1];
                if (key.equals("content")) {
                    infoboxPureHtml = value;
                }
            }
        }

        try {
            // URLDecoder also turns '+' into a space. If decoding throws, the rewrites and the
            // wrapper that follow are skipped and the raw value is loaded.
            infoboxPureHtml = URLDecoder.decode(infoboxPureHtml, "UTF-8");
            // Tooltip spans become anchors and data-href becomes href, so tapping them in the
            // popup goes through shouldOverrideUrlLoading below. replaceAll reads its first
            // argument as a regex, but these patterns hold no special characters and match
            // literally.
            infoboxPureHtml = infoboxPureHtml.replaceAll("<span class=\"mca_tooltiplink\"", "<a");
            infoboxPureHtml = infoboxPureHtml.replaceAll("</span>", "</a>");
            infoboxPureHtml = infoboxPureHtml.replaceAll("data-href", "href");
            // Gives white text on the nearly transparent WebView; the style applies to the whole
            // popup document.
            infoboxPureHtml = "<style>div { color: white; } a { color: #2479bb; }</style><div>" + infoboxPureHtml + "</div>";
        } catch (Exception e) {
            e.printStackTrace();
        }

        LayoutInflater layoutInflater
                = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.info_box_popup, null);
        // FILL_PARENT spans the full width, and the height follows the popup layout.
        final PopupWindow popupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        Button btnDismiss = popupView.findViewById(R.id.dismiss);
        btnDismiss.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        WebView webView = popupView.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A fresh helper handles each tap with the same activity and root view. true is
                // returned even when performAction declines, so the popup WebView never navigates
                // itself.
                UrlActionHelper helper = new UrlActionHelper();
                helper.performAction(url, activity, rootView);
                return true;
            }
        });

        // An alpha of 1 out of 255 makes the WebView almost fully transparent, so the popup
        // layout's background shows through.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        // The link URL serves as the base, so relative references in the content resolve against
        // it.
        webView.loadDataWithBaseURL(url, infoboxPureHtml, "text/html", "utf-8", null);

        // The popup is anchored at the bottom of rootView's window; the dismiss button closes it.
        popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);

    }
}
