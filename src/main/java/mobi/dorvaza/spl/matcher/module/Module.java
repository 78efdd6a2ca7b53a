/*
 * Loads an agent's commands and named tokens from an XML resource, compiles each pattern into a
 * Matcher tree, and scores utterances against them. read walks the XML, recursing into includes
 * for their tokens, while every compile hands the shared references list to its PatternBuilder;
 * link must then run once, after all reading, to point each reference at its token body, so a
 * token may be used before it is defined or come from another file. match runs every command's
 * patterns over the split utterance, keeps the lowest-distance state that used up every word, and
 * replays its event chain into a Token tree with toToken.
 */
package mobi.dorvaza.spl.matcher.module;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.dorvaza.base.Token;
import mobi.dorvaza.spl.fuzzy.FuzzyMatcher;
import mobi.dorvaza.spl.fuzzy.Phrase;
import mobi.dorvaza.spl.matcher.base.Matcher;
import mobi.dorvaza.spl.matcher.builder.PatternBuilder;
import mobi.dorvaza.spl.matcher.impl.SearchInput;
import mobi.dorvaza.spl.matcher.impl.SearchState;
import mobi.dorvaza.spl.matcher.mapping.Mapping;
import mobi.dorvaza.spl.matcher.parser.PatternLexer;
import mobi.dorvaza.spl.matcher.parser.PatternParser;

/**
 * The commands of an agent's root module or of an ask-back module, read from res/xml/mod_*.xml:
 * <pre>
 * &lt;module&gt;
 *     &lt;command id="@+id/cmd_weather"&gt;                  (the R.id.cmd_* the agent gets; @+id makes it)
 *         &lt;pattern&gt;[please] (weather|forecast) in ${Place: @City}&lt;/pattern&gt;   (one or more)
 *         &lt;example&gt;weather in Moscow&lt;/example&gt;          (none or more, for the shortcuts screen)
 *     &lt;/command&gt;
 *     &lt;token name="City"&gt;                              (a named sub-pattern, for @City and $City)
 *         &lt;pattern&gt;...&lt;/pattern&gt;                       (patterns and phrases are alternatives)
 *         &lt;phrase value="Moscow"&gt;moscow&lt;/phrase&gt;        (matched despite misspelling or inflection;
 *         &lt;phrase&gt;new york&lt;/phrase&gt;                     the value is the text when left out)
 *     &lt;/token&gt;
 *     &lt;include module="@xml/mod_tokens"/&gt;             (takes the tokens, not the commands, of another)
 * &lt;/module&gt;
 * </pre>
 * A pattern must match the whole utterance. Words are matched without case, with "ё" as "е",
 * and without the punctuation around them (. , ; : ! ? quotes brackets dashes); digits and other
 * symbols (+ = / %) are words. Syntax:
 * <ul>
 * <li>{@code word} a word; {@code ~word} the word misspelt or inflected ("~forecast" takes
 * "forcast" and "forecasts"); {@code *} one or more words of any kind.</li>
 * <li>{@code (a b | c)} alternatives; {@code [a | b]} optional; {@code {a b <c d>}} each item once in
 * any order (in XML write &amp;lt; &amp;gt;); {@code repeat(a b)} once or more.</li>
 * <li>{@code ${Name: elements}} a binding: a token Name whose source is the words it matched. A
 * Number takes only words NumberResolver reads ("25", "twenty five").</li>
 * <li>{@code @Name} or {@code @(Name)} the token sub-pattern Name, giving a token Name with the
 * tokens inside it as children; {@code $Name} the same with the value "Name"; {@code $Slot::Name}
 * is {@code ${Slot: $Name}}.</li>
 * <li>{@code element:value} (value a word) gives the value to the token element makes (binding or
 * reference), or else to the token around it: {@code ${Op: (plus | add):plus}}, {@code @Unit:mass}.
 * A value given outside a token wins over one given inside it.</li>
 * <li>A backslash makes the next character plain: {@code \*} is the word "*". Punctuation that the
 * input loses matches there without taking a word.</li>
 * </ul>
 * The best match has the most words matched literally, then misspelt, then by *; of equals, the
 * first in file order wins.
 * A phrase token's value is the best phrase's value, and its children are tokens named
 * "fuzzy_variants" with an empty source, one for each equally good phrase value. Token.resolveValue()
 * passes through a token without value to its only child of the same source, so with
 * {@code ${From: @Unit}}, {@code Unit = (@Length | @Mass)} and Length a phrase token,
 * find("From").resolveValue() is the phrase value and find("Unit").getChild(0).getName() is
 * "Length".
 */
public final class Module {
    /**
     * Holds only commands of the top-level resource; read skips adding the commands of included
     * modules.
     */
    final List<Command> commands = new ArrayList<Command>();
    /**
     * Token name to its matcher, shared with includes; a later token of the same name, also from
     * an include, replaces the earlier one in the map.
     */
    final Map<String, Matcher> tokens = new HashMap<String, Matcher>();
    /**
     * Reference nodes gathered by the PatternBuilder of every compile, here and in includes, and
     * resolved by link.
     */
    final List<PatternBuilder.Node> references = new ArrayList<PatternBuilder.Node>();

    /** Loads and compiles the module XML resource xmlResId from res (patterns compiled once here). */
    public static Module load(Resources res, int xmlResId) {
        Module module = new Module();
        module.read(res, xmlResId, true);
        // Linking waits until every include is read, so only a name defined nowhere throws.
        module.link();
        return module;
    }

    /**
     * The open command, the open token's matchers and phrases, and its name live in locals, so a
     * pattern goes to the open token when there is one and to the open command otherwise;
     * withCommands is false for includes, whose commands are read but dropped at their end tag.
     */
    private void read(Resources res, int xmlResId, boolean withCommands) {
        XmlResourceParser parser = res.getXml(xmlResId);
        try {
            Command command = null;
            List<Matcher> token = null;
            List<Phrase> phrases = null;
            String name = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Start tags come through as their name and end tags with a leading "/", so
                // "/command" and "command" take different branches; text and other events give ""
                // and match nothing.
                String tag = event == XmlPullParser.START_TAG ? parser.getName() : event == XmlPullParser.END_TAG ? "/" + parser.getName() : "";
                if (tag.equals("command")) {
                    // getAttributeResourceValue gives 0 when id is not a resource reference.
                    command = new Command(parser.getAttributeResourceValue(null, "id", 0));
                } else if (tag.equals("token")) {
                    name = parser.getAttributeValue(null, "name");
                    token = new ArrayList<Matcher>();
                    phrases = new ArrayList<Phrase>();
                } else if (tag.equals("pattern")) {
                    (token != null ? token : command.patterns).add(compile(parser.nextText()));
                } else if (tag.equals("phrase")) {
                    String value = parser.getAttributeValue(null, "value");
                    String text = parser.nextText();
                    // Without a value attribute the trimmed text doubles as the value, while the
                    // text as read is passed as well.
                    phrases.add(new Phrase(value != null ? value : text.trim(), text));
                } else if (tag.equals("example")) {
                    command.examples.add(parser.nextText().trim());
                } else if (tag.equals("include")) {
                    read(res, parser.getAttributeResourceValue(null, "module", 0), false);
                } else if (tag.equals("/command")) {
                    if (withCommands) {
                        commands.add(command);
                    }
                    command = null;
                } else if (tag.equals("/token")) {
                    // All phrases of a token become one FuzzyMatcher added after its patterns, so
                    // it is always the last alternative.
                    if (!phrases.isEmpty()) {
                        token.add(new FuzzyMatcher(phrases));
                    }
                    // A lone matcher is stored as is; a token with two patterns and some phrases
                    // becomes Alternatives of three matchers.
                    tokens.put(name, token.size() == 1 ? token.get(0) : new PatternBuilder.Alternatives(token));
                    token = null;
                }
            }
        } catch (XmlPullParserException e) {
            // XML and read failures are rethrown unchecked, so load declares no checked
            // exceptions.
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            // Closed on every path, including the throws above and errors from nested includes.
            parser.close();
        }
    }

    /**
     * Throws IllegalArgumentException on a syntax error, or when a stray ) | ] } &gt; would end
     * the pattern early.
     */
    Matcher compile(String pattern) {
        // A new lexer and parser per pattern; the builder gets the module's shared reference list
        // so link can later resolve references from every pattern.
        PatternParser parser = new PatternParser(new CommonTokenStream(new PatternLexer(new ANTLRStringStream(pattern))));
        parser.builder = new PatternBuilder(references);
        parser.parsePattern();
        // The parser can stop at a stray closing symbol without counting an error, so the next
        // token must also be end of input: for "a ) b" it is ")" and the pattern is refused.
        if (parser.getNumberOfSyntaxErrors() > 0 || parser.getTokenStream().LA(1) != org.antlr.runtime.Token.EOF) {
            throw new IllegalArgumentException("Bad pattern: " + pattern);
        }
        return parser.builder.build();
    }

    /**
     * Points each reference at the token it names, once all are read.
     */
    void link() {
        for (PatternBuilder.Node node : references) {
            node.body = tokens.get(node.name);
            // Reached only for a name that no token in this module or its includes defined.
            if (node.body == null) {
                throw new IllegalArgumentException("No token " + node.name);
            }
        }
    }

    public List<Command> getCommands() {
        return commands;
    }

    /**
     * Every command whose pattern matches the whole utterance, best first; an empty list when none.
     * One call at a time: a FuzzyMatcher keeps its candidates in a field.
     */
    public synchronized List<Match> match(String utterance) {
        // Trimmed so the root token's source has no outer white space.
        String text = utterance.trim();
        SearchInput in = new SearchInput(text);
        List<Match> result = new ArrayList<Match>();
        for (Command command : commands) {
            SearchState best = null;
            for (Matcher pattern : command.patterns) {
                // Each pattern returns every state it can reach from the start; only those whose
                // position is the word count matched the whole utterance.
                for (SearchState state : pattern.match(new SearchState(0, null, 0), in)) {
                    // Strict less-than keeps the earliest of equally good states, so across
                    // patterns of one command the first in file order wins a tie.
                    if (state.position == in.wordCount() && (best == null || state.distance < best.distance)) {
                        best = state;
                    }
                }
            }
            if (best != null) {
                // Score is 2 per word minus the distance: three words at distance 1 score 2 * 3 -
                // 1 = 5.
                result.add(new Match(command.id, toToken(text, in, best.mapping), 2 * in.wordCount() - best.distance));
            }
        }
        // Sorted by descending score; Collections.sort is stable, so commands with equal scores
        // keep their file order.
        Collections.sort(result, new Comparator<Match>() {
            @Override
            public int compare(Match a, Match b) {
                return b.score - a.score;
            }
        });
        return result;
    }

    /**
     * Replays the events of a match: each tag becomes a token whose source is the words between
     * its start and end.
     */
    private static Token toToken(String text, SearchInput in, Mapping mapping) {
        // The chain runs newest first, so inserting each event at the front gives them in the
        // order they happened.
        List<Mapping> events = new ArrayList<Mapping>();
        for (Mapping m = mapping; m != null; m = m.previous) {
            events.add(0, m);
        }
        ArrayDeque<Open> open = new ArrayDeque<Open>();
        // The root is never popped; it collects the top-level tokens that become the result's
        // children.
        Open root = new Open(null, 0);
        open.push(root);
        for (Mapping event : events) {
            if (event.kind.equals("tag_start")) {
                open.push(new Open(event.value, event.position));
            } else if (event.kind.equals("tag_end")) {
                Open o = open.pop();
                // The token's source runs from its start word up to, not including, the end
                // event's position; it becomes a child of whatever is now on top.
                open.peek().children.add(new Token(in.source(o.start, event.position), o.name, o.value, o.children.toArray(Token.EMPTY)));
            } else if (event.kind.equals("mapping_start") && open.peek() != root) {
                // A later value for the same open token replaces an earlier one.
                open.peek().value = event.value;
            }
        }
        return new Token(text, null, null, root.children.toArray(Token.EMPTY));
    }

    /**
     * A token being built during replay: its name, first word, value so far and finished children.
     */
    private static final class Open {
        final String name;
        final int start;
        String value;
        final List<Token> children = new ArrayList<Token>();

        Open(String name, int start) {
            this.name = name;
            this.start = start;
        }
    }

    public static final class Command {
        final int id;
        /**
         * Kept in file order, which decides ties between patterns in match.
         */
        final List<Matcher> patterns = new ArrayList<Matcher>();
        final List<String> examples = new ArrayList<String>();

        Command(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public List<String> getExamples() {
            return examples;
        }
    }

    public static final class Match {
        private final int id;
        private final Token token;
        private final int score;

        Match(int id, Token token, int score) {
            this.id = id;
            this.token = token;
            this.score = score;
        }

        /** The command's R.id.cmd_* id. */
        public int getId() {
            return id;
        }

        /** Source = the utterance as given (trimmed), name and value null, children = the bindings. */
        public Token getToken() {
            return token;
        }

        /**
         * Higher is better, comparable across modules: 2 for each word matched literally, less for
         * a misspelt one, 0 for a word taken by *.
         */
        public int getScore() {
            return score;
        }
    }
}
