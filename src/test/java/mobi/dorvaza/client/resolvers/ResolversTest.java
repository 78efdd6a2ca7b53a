/*
 * Checks the resolvers that turn dispatcher tokens into typed values: numbers, single dates and
 * week ranges, cities and the device location, currencies and other remote models, and spoken
 * times. Each test builds Token objects by hand from source text, a type name and an optional tag
 * value. It passes them to a resolver singleton and asserts on the result, including the null or
 * empty result for unknown words and for a null token. Date and time checks compare against
 * Calendar.getInstance() taken during the test, so they follow the clock of the machine running
 * them.
 */
package mobi.dorvaza.client.resolvers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.dorvaza.base.Request;
import mobi.dorvaza.base.Token;
import mobi.dorvaza.client.model.City;
import mobi.dorvaza.client.model.Date;
import mobi.dorvaza.client.model.DateTime;
import mobi.dorvaza.client.model.Location;
import mobi.dorvaza.client.model.Meridiem;
import mobi.dorvaza.client.model.RemoteModel;

/**
 * Tokens shaped as the dispatcher hands them to agents: the matched words as source, the
 * pattern's tag (if any) as value.
 */
@RunWith(RobolectricTestRunner.class)
public class ResolversTest {

    @Test
    public void numbersInWordsDigitsAndTags() {
        final NumberResolver numbers = NumberResolver.getInstance();
        // Three spellings of a number are covered: words joined by a hyphen, plain digits, and a
        // compound phrase where "three thousand", "two hundred" and "and one" add up to 3201.
        assertEquals(Integer.valueOf(25), numbers.resolve(new Token("twenty-five", "Number", null)));
        assertEquals(Integer.valueOf(25), numbers.resolve(new Token("25", "Number", null)));
        assertEquals(Integer.valueOf(3201), numbers.resolve(new Token("three thousand two hundred and one", "Number", null)));
        // a tag wins over the words, also through a pass-through child
        assertEquals(Integer.valueOf(12), numbers.resolve(new Token("dozen", "Number", null, new Token("dozen", "Dozen", "12"))));
        // Unknown quantity words and a null token both give null, not zero and not an exception.
        assertNull(numbers.resolve(new Token("several", "Number", null)));
        assertNull(numbers.resolve(null));
    }

    @Test
    public void relativeDatesAndWeeks() {
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        // The capitalised word is expected to resolve the same as the lowercase "tomorrow" used
        // further down.
        final Date date = DateResolver.getInstance().resolve(new Token("Tomorrow", "Date", null));
        assertFalse(date.isRange());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), date.getCalendar().get(Calendar.DAY_OF_YEAR));
        // A single day resolves to its start, hour 0, and is not a range.
        assertEquals(0, date.getCalendar().get(Calendar.HOUR_OF_DAY));

        final Date week = DateResolver.getInstance().resolve(new Token("next week", "Date", null));
        final Calendar[] range = week.getRange();
        assertEquals(Calendar.MONDAY, range[0].get(Calendar.DAY_OF_WEEK));
        assertEquals(Calendar.SUNDAY, range[1].get(Calendar.DAY_OF_WEEK));
        // The range must start after now, so "next week" never means the week already under way.
        assertTrue(range[0].after(Calendar.getInstance()));
        // The span runs from Monday 00:00 to Sunday 23:59:59.999, that is 7 × 24 × 3600 × 1000 − 1
        // = 604799999 ms. The delta of one hour lets a daylight-saving change inside the week
        // still pass.
        assertEquals(7L * 24 * 3600 * 1000 - 1, range[1].getTimeInMillis() - range[0].getTimeInMillis(), 3600 * 1000);

        final Date march = DateResolver.getInstance().resolve(new Token("on the 5th of March", "Date", null));
        // The filler words "on the" and "of" are expected to be skipped; "dd.MM" pads the day, so
        // the 5th prints as "05".
        assertEquals("05.03", march.format("dd.MM"));
        assertNull(DateResolver.getInstance().resolve(new Token("sometime", "Date", null)));
    }

    @Test
    public void citiesResolveToTheirZonesAndNoTokenToTheDevice() {
        final LocationResolver resolver = LocationResolver.getInstance();
        final City london = (City) resolver.resolveLocation(new Token("London", "Location", null));
        assertEquals("Europe/London", london.timeZone);
        assertEquals("GB", london.countryCode);
        // the token an agent saves for the next turn names the same city
        assertSame(london, resolver.resolveLocation(london.toToken()));
        // The tag "new-york" picks the city although the spoken words "big apple" are not its
        // name.
        assertEquals("America/New_York", ((City) resolver.resolveLocation(new Token("big apple", "Location", "new-york"))).timeZone);
        assertNull(resolver.resolveLocation(new Token("Atlantis", "Location", null)));

        final android.location.Location device = new android.location.Location("gps");
        device.setLatitude(55.75);
        device.setLongitude(37.62);
        final Bundle extras = new Bundle();
        extras.putParcelable("mobi.dorvaza.cookie.LOCATION", device);
        // With no token, the resolver falls back to the location stored under the cookie extra of
        // the request; the result has no name, and the delta of 0 requires the exact coordinates.
        final Location here = resolver.resolve(null, new Request(null, Uri.parse("test://request"), extras));
        assertNull(here.name);
        assertEquals(55.75, here.latitude, 0);
        assertEquals(37.62, here.longitude, 0);
        // Without a request to fall back on, a null token gives null.
        assertNull(resolver.resolveLocation(null));
    }

    @Test
    public void currenciesLanguagesAndTaggedModels() {
        final CurrencyResolver resolver = CurrencyResolver.getInstance();
        assertEquals("USD", resolver.resolve(new Token("Dollars", "Currency", null)).get(0).id);
        // the translator's repeat button carries the language id as its value
        final RemoteModel english = resolver.resolve(new Token("English", "FromLang", "en")).get(0);
        assertEquals("English", english.name);
        // Lowercase words of another token type, with no tag, must give a model equal to the
        // tagged one.
        assertEquals(english, resolver.resolve(new Token("english", "ToLang", null)).get(0));
        final ArrayList<RemoteModel> tournament = resolver.resolve(new Token("premier league", "Tournament", "17"));
        // For a tournament, the tag becomes the id and the spoken words become the name.
        assertEquals("17", tournament.get(0).id);
        assertEquals("premier league", tournament.get(0).name);
        assertTrue(resolver.resolve(new Token("doubloons", "Currency", null)).isEmpty());
        assertTrue(resolver.resolve(null).isEmpty());
    }

    @Test
    public void spokenTimesTakeTheHintedHalfOfTheDay() {
        final TimeResolver times = TimeResolver.getInstance();
        // "pm" moves the hour up by twelve: 8.30 becomes 20:30.
        assertEquals("20:30", times.resolve(new Token("at 8.30 pm", "Time", null)).toString());
        final Date tomorrow = DateResolver.getInstance().resolve(new Token("tomorrow", "Date", null));
        // "eight" names no half of the day, so the Meridiem.PM hint turns 8 into 20, on the day
        // resolved for tomorrow.
        final DateTime evening = DateTimeResolver.resolve(tomorrow, times.resolve(new Token("eight", "Time", null)), Meridiem.PM);
        assertEquals(20, evening.toCalendar().get(Calendar.HOUR_OF_DAY));
        assertEquals(tomorrow.getCalendar().get(Calendar.DATE), evening.toCalendar().get(Calendar.DATE));
        // An explicit "am" outweighs the PM hint, so the hour stays 8.
        assertEquals(8, DateTimeResolver.resolve(tomorrow, times.resolve(new Token("8 am", "Time", null)), Meridiem.PM).time.hour);
        assertNull(times.resolve(new Token("noonish", "Time", null)));
    }
}
