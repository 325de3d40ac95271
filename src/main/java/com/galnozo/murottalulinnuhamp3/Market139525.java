package com.galnozo.murottalulinnuhamp3;

import android.content.Context;
import android.widget.Toast;

public class Market139525{

    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market139525_sublink);


            if (MarketUtils.isAmazonStore()) {
                String asin = MarketUtils.getAmazonAsin(link);
                // If no ASIN comes out of the link, a toast replaces opening the Amazon page.
                if (asin.length() > 0) {
                    MarketUtils.openLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
                } else {
                    Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                }
            } else if (MarketUtils.isOtherStore()) {
                String result = MarketUtils.getOtherStoreLink(context, link);
                // A null or empty result skips opening entirely, without any message.
                if (result != null && !result.equals("")) {
                    MarketUtils.openLink(context, result, result);
                }
            } else {
                // Web fallback: a details? or developer? link is placed under store/apps/, for
                // example developer?id=x gives play.google.com/store/apps/developer?id=x; other
                // links sit under store/.
                MarketUtils.openLink(context, "market://" + link, !link.startsWith("details?") && !link.startsWith("developer?") ? "http://play.google.com/store/" + link : "http://play.google.com/store/apps/" + link);
            }
        }
    }
