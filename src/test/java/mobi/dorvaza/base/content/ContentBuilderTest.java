/*
 * Checks that a reply built by ContentBuilder.build keeps its shown text and its spoken text apart
 * through a parcel round trip. The value "2+2 = 4.0" is what is displayed, while toPlainText of
 * the text gives "4".
 */
package mobi.dorvaza.base.content;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentBuilderTest {

    @Test
    public void aReplyShowsOneTextAndSpeaksAnotherAfterTheParcel() {
        final Utterance reply = ContentBuilder.build("2+2 = 4.0", new StringBuilder("4"));
        final Parcel parcel = Parcel.obtain();
        reply.writeToParcel(parcel, 0);
        // Rewound so the copy reads from the start of the parcel.
        parcel.setDataPosition(0);
        final Utterance copy = Utterance.CREATOR.createFromParcel(parcel);
        assertEquals("2+2 = 4.0", copy.getValue());
        assertEquals("4", ContentBuilder.toPlainText(copy.getText()));
    }
}
