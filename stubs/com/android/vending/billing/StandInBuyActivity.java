package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stands in for the store app's purchase screen that a buy intent opens: it ends at once, as if
 * the user backed out, with RESULT_CANCELED and response code 1 (user canceled), so no item is
 * bought.
 */
public class StandInBuyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No INAPP_PURCHASE_DATA ever comes back, unlike the store's screen after a purchase.
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		finish();
	}
}
