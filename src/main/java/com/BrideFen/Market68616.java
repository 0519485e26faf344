package com.BrideFen;

import android.content.Context;
import android.widget.Toast;

public class Market68616 {
	public void runIntent (Context appContext) {
		final String packageName = appContext.getApplicationContext().getResources().getString(R.string.Market68616_sublink);
		// The Amazon store needs an app id for the sublink; without one, only a toast is shown.
		if (MarketLauncher.isAmazonStore()) {
			String asinNumber = MarketLauncher.getAmazonAppId(packageName);
			if (asinNumber.length() > 0) {
				MarketLauncher.openMarketLink(appContext, "amzn://apps/" + asinNumber, "http://www.amazon.com/gp/mas/dl/" + asinNumber);
			} else {
				Toast.makeText(appContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (MarketLauncher.isCustomStore()) {
				String nonExpressiveAppName = MarketLauncher.getCustomStoreLink(appContext, packageName);
				// With no custom store link, nothing is opened and no message is shown.
				if (nonExpressiveAppName != null && !nonExpressiveAppName.equals("")) {
					MarketLauncher.openMarketLink(appContext, nonExpressiveAppName, nonExpressiveAppName);
				}
			} else {
				// Sublinks starting with "details?" or "developer?" go under the store's apps
				// path, all others directly under the store path.
				MarketLauncher.openMarketLink(appContext, "market://" + packageName, (packageName.startsWith("details?") || packageName.startsWith("developer?")) ? ("http://play.google.com/store/apps/" + packageName) : ("http://play.google.com/store/" + packageName));
			}
		}
	}
}
