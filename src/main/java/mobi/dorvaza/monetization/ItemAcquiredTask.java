/*
 * Reports an in-app purchase to InMobi analytics. It looks up the item's price in the agent's
 * skuMap, turns it into a plain number and sends it as a USD amount. The item is tagged durable or
 * consumable depending on BillingHelper.isOneOffItem.
 */
package mobi.dorvaza.monetization;

import android.text.TextUtils;

import com.inmobi.analytics.InMobiAnalytics;
import com.inmobi.analytics.events.AnalyticsEvents.IMItemType;

class ItemAcquiredTask implements Runnable {

    final MonetizationAgent agent;
    final String productId;

    ItemAcquiredTask(MonetizationAgent agent, String productId) {
        this.agent = agent;
        this.productId = productId;
    }

    @Override
    public void run() {
        // An empty or null id reports nothing.
        if (!TextUtils.isEmpty(productId)) {
            String normalizedProductId = BillingHelper.getProductId(productId);
            String price = agent.skuMap.get(normalizedProductId);
            String displayAmount;
            // A missing price becomes "" and parses to 0 below. For example, "USD 4.99" becomes
            // "4.99", which parses to 4.99.
            if (TextUtils.isEmpty(price)) {
                displayAmount = "";
            } else {
                if (!price.contains("USD")) {
                    price = BillingHelper.convertCurrency(price);
                } else {
                    price = price.replaceAll("USD", "").trim();
                }
                displayAmount = price;
            }
            double amount = 0d;
            // Any text that is not a plain number leaves the amount at 0 rather than stopping the
            // report.
            try {
                amount = Double.parseDouble(displayAmount);
            } catch (Exception ignored) { }

            if (BillingHelper.isOneOffItem(agent, normalizedProductId)) {
                InMobiAnalytics.acquireItem(normalizedProductId, IMItemType.DURABLE, 1, amount, "USD", 0, null);
            } else {
                InMobiAnalytics.acquireItem(normalizedProductId, IMItemType.CONSUMABLE, 1, amount, "USD", 0, null);
            }
        }
    }
}
