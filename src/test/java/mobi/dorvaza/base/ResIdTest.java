/*
 * Tests how ResId is named and parceled, and that a PendingRequest with no component survives a
 * parcel. A ResId resolved against a context prints as package:type/name. After a parcel round
 * trip it still compares equal, but prints only the package and a hex id, so the names are not
 * part of the parcel.
 */
package mobi.dorvaza.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import mobi.dorvaza.ru.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResIdTest {

    @Test
    public void namesComeFromTheAppResourcesAndAreLostInAParcel() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final ResId named = new ResId(context, R.string.app_name).resolveNames(context);
        // resolveNames looks up the type and entry names in the context's resources.
        assertEquals("@mobi.dorvaza.ru:string/app_name", named.toString());

        final Parcel parcel = Parcel.obtain();
        named.writeToParcel(parcel, 0);
        // The position must be rewound to 0 before reading back what was just written.
        parcel.setDataPosition(0);
        final ResId copy = ResId.CREATOR.createFromParcel(parcel);
        assertEquals(named, copy);
        // 0x7f is the package id aapt gives an application's own resources, so the copy prints the
        // raw id.
        assertTrue(copy.toString().startsWith("@mobi.dorvaza.ru:0x7f"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void aRequestWithNoComponentComesBackFromAParcel() {
        final Uri session = AppUris.build("mobi.dorvaza.ru", "en-US");
        final Parcel parcel = Parcel.obtain();
        // A null component must come back as null, and the uri as equal to the original.
        new PendingRequest(session, 0, null).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final PendingRequest copy = PendingRequest.CREATOR.createFromParcel(parcel);
        assertNull(copy.getComponent());
        assertEquals(session, copy.getUri());
    }
}
