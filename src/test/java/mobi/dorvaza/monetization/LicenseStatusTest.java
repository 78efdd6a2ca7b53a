/*
 * Checks LicenseStatus on licences that differ only in their terms URI. The second field of the
 * terms is the status, and an optional third is the expiry that getExpiry returns. isValid depends
 * on that expiry, and isPurchased also needs a status that is not TRIAL.
 */
package mobi.dorvaza.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ComponentName;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The terms of a licence, "mobi.dorvaza.license:STATUS[:expiry]", as the gate, the banner and the
 * shop read them.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseStatusTest {
	/**
	 * The account and the component are fixed, so each assertion depends on the terms string
	 * alone.
	 */
	private static License license(String terms) {
		return new License(new Account("user@example.com", "com.google"),
				new ComponentName("mobi.dorvaza.ru", "mobi.dorvaza.tts.VOICE"), Uri.parse(terms));
	}

	@Test
	public void trialUnlimitedAndExpiredTerms() {
		final License trial = license("mobi.dorvaza.license:TRIAL:2099-05-01T12:00:00.000+0400");
		assertEquals("TRIAL", LicenseStatus.getStatus(trial));
		assertEquals(4081305600000L, LicenseStatus.getExpiry(trial));
		assertTrue(LicenseStatus.isTrial(trial));
		assertTrue(LicenseStatus.isValid(trial));
		assertFalse(LicenseStatus.isPurchased(trial));

		final License unlimited = license("mobi.dorvaza.license:UNLIMITED");
		assertEquals("UNLIMITED", LicenseStatus.getStatus(unlimited));
		// Terms without an expiry field expire at Long.MAX_VALUE, so an UNLIMITED licence never
		// runs out.
		assertEquals(Long.MAX_VALUE, LicenseStatus.getExpiry(unlimited));
		assertTrue(LicenseStatus.isPurchased(unlimited));

		final License expired = license("mobi.dorvaza.license:TRIAL:2014-05-01T12:00:00.000+0400");
		assertEquals(1398931200000L, LicenseStatus.getExpiry(expired));
		// A past expiry makes the licence invalid and not purchased while its status stays TRIAL;
		// a null licence is also invalid.
		assertFalse(LicenseStatus.isValid(expired));
		assertFalse(LicenseStatus.isPurchased(expired));
		assertFalse(LicenseStatus.isValid(null));
	}

	@Test(expected = IllegalArgumentException.class)
	public void termsOfAnotherSchemeAreRefused() {
		// checkLicense refuses terms in any other scheme, even when the path reads as a valid
		// status.
		LicenseStatus.checkLicense(license("http://localhost/UNLIMITED"));
	}
}
