/*
 * Opens the store page named by the Market68616_sublink string resource. MarketLauncher's store
 * checks choose between an Amazon link built from the app ID, a custom store link, or Google Play;
 * each call gives a native link plus a web fallback.
 */
package com.BrideFen;

import android.content.Context;
import android.widget.Toast;

public class Market68616 {
	public void runIntent (Context appContext) {
		final String sublink = appContext.getApplicationContext().getResources().getString(R.string.Market68616_sublink);
		if (MarketLauncher.isAmazonStore()) {
			String asinNumber = MarketLauncher.getAmazonAppId(sublink);
			// An empty app ID means no Amazon link can be built, so the user sees a toast instead.
			if (asinNumber.length() > 0) {
				MarketLauncher.openMarketLink(appContext, "amzn://apps/" + asinNumber, "http://www.amazon.com/gp/mas/dl/" + asinNumber);
			} else {
				Toast.makeText(appContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (MarketLauncher.isCustomStore()) {
				String customStoreLink = MarketLauncher.getCustomStoreLink(appContext, sublink);
				// A null or empty custom link does nothing and shows no message.
				if (customStoreLink != null && !customStoreLink.equals("")) {
					MarketLauncher.openMarketLink(appContext, customStoreLink, customStoreLink);
				}
			} else {
				MarketLauncher.openMarketLink(appContext, "market://" + sublink, (sublink.startsWith("details?") || sublink.startsWith("developer?")) ? ("http://play.google.com/store/apps/" + sublink) : ("http://play.google.com/store/" + sublink));
			}
		}
	}
}
