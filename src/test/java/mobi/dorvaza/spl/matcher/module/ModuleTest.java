/*
 * Exercises Module's phrase matching. A module is built in code from a City token list and two
 * commands, then compiled and linked. It is then matched against sentences to check which commands
 * match, in what order, with what scores, and which named Token tree each match carries. A second
 * test checks that unbalanced brackets are refused by compile and an unknown @token by link. A
 * third loads the confirm module from app resources and checks yes and no answers.
 */
package mobi.dorvaza.spl.matcher.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import mobi.dorvaza.base.Token;
import mobi.dorvaza.ru.R;
import mobi.dorvaza.spl.fuzzy.FuzzyMatcher;
import mobi.dorvaza.spl.fuzzy.Phrase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android resources that the test loading R.xml.mod_confirm needs.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleTest {

    private static Module weatherModule() {
        Module module = new Module();
        // The key "City" is the name the pattern refers to as @City. The test expects the
        // misspelled "Moscuw" to resolve to the first string of a Phrase ("Moscow"), so that
        // string is the value and the second is the text matched.
        module.tokens.put("City", new FuzzyMatcher(Arrays.asList(new Phrase("Moscow", "moscow"),
                new Phrase("Saint Petersburg", "saint petersburg"), new Phrase("New York", "new york"))));
        Module.Command weather = new Module.Command(1);
        // Per the asserts below, a match gives a root with exactly two children, Place and Day,
        // and the ":0" after the Day choice is what getIntValue returns.
        weather.patterns.add(module.compile("[please] (show | tell me) the weather in ${Place: @City} ${Day: (today | now):0}"));
        Module.Command any = new Module.Command(2);
        // Command 2 is a catch-all: the asserts expect it to match every sentence, including ones
        // command 1 misses.
        any.patterns.add(module.compile("${Query: *}"));
        module.commands.add(weather);
        module.commands.add(any);
        // Called after every token and command is added; the second test shows that an unknown
        // @token is refused here, not at compile.
        module.link();
        return module;
    }

    @Test
    public void patternMatchesWithItsTokenTreeAndBeatsAStar() {
        Module module = weatherModule();

        // Mixed case, outer spaces, a comma, a "!" and a misspelled city must all still match
        // command 1.
        List<Module.Match> matches = module.match(" Please tell me the weather in Moscuw, today! ");
        // Both commands match, and the list comes ordered with the higher-scoring command 1 first.
        assertEquals(2, matches.size());
        assertEquals(1, matches.get(0).getId());
        assertEquals(2, matches.get(1).getId());
        assertTrue(matches.get(0).getScore() > matches.get(1).getScore());
        Token root = matches.get(0).getToken();
        // The root's source drops the outer spaces but keeps the comma and "!".
        assertEquals("Please tell me the weather in Moscuw, today!", root.getSource());
        assertEquals(2, root.getChildCount());
        Token place = root.find("Place");
        assertEquals("Moscuw", place.getSource());
        assertEquals("Moscow", place.resolveValue());
        assertEquals("City", place.getChild(0).getName());
        assertEquals("today", root.find("Day").getSource());
        assertEquals(0, root.find("Day").getIntValue());
        // Unlike the root's source, the star's Query source leaves out the comma and "!".
        assertEquals("Please tell me the weather in Moscuw today", matches.get(1).getToken().find("Query").getSource());

        Token spb = module.match("show the weather in saint petersburg now").get(0).getToken();
        assertEquals("saint petersburg", spb.find("Place").getSource());
        assertEquals("Saint Petersburg", spb.find("Place").resolveValue());

        // Paris is not a City phrase, so only the catch-all matches.
        matches = module.match("show the weather in Paris today");
        assertEquals(1, matches.size());
        assertEquals(2, matches.get(0).getId());
    }

    @Test
    public void badPatternsAndUnknownTokensAreRefused() {
        Module module = new Module();
        // One pattern has an unclosed bracket and one an unopened bracket; compile must throw
        // IllegalArgumentException for each.
        for (String pattern : new String[]{"(yes | no", "yes) no"}) {
            try {
                module.compile(pattern);
                fail(pattern);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Compiles without error, because token names are checked only at link.
        module.compile("@Unknown");
        try {
            module.link();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void confirmModuleTellsYesFromNo() {
        Module module = Module.load(RuntimeEnvironment.getApplication().getResources(), R.xml.mod_confirm);
        assertEquals(R.id.cmd_approve, module.getCommands().get(0).getId());
        assertEquals(R.id.cmd_approve, module.match("Yes.").get(0).getId());
        assertEquals(R.id.cmd_cancel, module.match("cancel").get(0).getId());
        assertEquals(R.id.cmd_cancel, module.match("no, thanks").get(0).getId());
        // An unrelated word gives an empty list rather than null or an exception.
        assertTrue(module.match("maybe").isEmpty());
    }
}
