/*
 * Store choice is fixed here: both store checks answer false and the Amazon and custom-store
 * lookups give no id or link. openMarketLink tries the store link, then the web link, then shows a
 * toast.
 */
package com.BrideFen;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens the app store for Market68616. This build goes to the Google Play store: neither the
 * Amazon store nor a custom store is in force.
 */
final class MarketLauncher {

    private MarketLauncher() {
    }

    static boolean isAmazonStore() {
        return false;
    }

    static boolean isCustomStore() {
        return false;
    }

    /** The Amazon app id for the sublink; empty, since this build has none. */
    static String getAmazonAppId(String sublink) {
        return "";
    }

    /** The custom store's link for the sublink; null, since this build has none. */
    static String getCustomStoreLink(Context context, String sublink) {
        return null;
    }

    /**
     * Opens the store's own link, or the web link when no activity answers it; a toast says so
     * when neither can be opened.
     */
    static void openMarketLink(Context context, String marketLink, String webLink) {
        try {
            // ActivityNotFoundException means no installed app handles the link, and that is what
            // moves on to the web link.
            view(context, marketLink);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, webLink);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // A Context that is not an Activity may only start activities with FLAG_ACTIVITY_NEW_TASK,
        // so this flag lets any context be passed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
