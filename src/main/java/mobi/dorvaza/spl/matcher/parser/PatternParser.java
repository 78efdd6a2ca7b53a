/*
 * Recognizes a pattern language from a PatternLexer token stream and reports each construct to a
 * PatternBuilder as it is recognized: words, punctuation, flexy tokens, stars, tags, bindings,
 * groups, alternative sets and repeats. parsePattern is the entry point, parseElements loops over
 * elements that may each carry a colon tag, and parseElement dispatches on one token of lookahead
 * to the nested rules. Those rules recurse back into parseElements for bracketed bodies. Before
 * calling a subrule, each rule pushes a follow set and pops it afterwards, and each rule method
 * catches its own recognition errors, reports them and resynchronizes instead of propagating them.
 */
package mobi.dorvaza.spl.matcher.parser;

import mobi.dorvaza.spl.matcher.builder.PatternBuilder;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

import static mobi.dorvaza.spl.matcher.parser.PatternLexer.*;

// Token types are PatternLexer's, which are indices into tokenNames.
public class PatternParser extends Parser
{
    /**
     * PatternLexer's token types are these positions, so reordering or inserting entries changes
     * what every rule accepts.
     */
    public static final String[] tokenNames = new String[]{
            "<invalid>", "<EOR>", "<DOWN>", "<UP>",
            "BUCK", "COL", "FLEXY", "GT", "LB", "LB_C", "LB_S", "LT", "PUNCTUATION", "RB", "RB_C", "RB_S", "STAR", "TOK", "V", "WORD", "WS",
            "'repeat('"
    };

    /**
     * Each follow set is either pushed with pushFollow around a subrule call or passed to match;
     * the runtime consults them during error recovery, and their bits are positions in tokenNames,
     * so they must change together with the token types.
     */
    public static final BitSet followElements = new BitSet(new long[]{2L});
    public static final BitSet followElement = new BitSet(new long[]{2824050L});
    public static final BitSet followColonWord = new BitSet(new long[]{2824018L});
    public static final BitSet followColon = new BitSet(new long[]{524288L});
    public static final BitSet followColonText = new BitSet(new long[]{2L});
    public static final BitSet followWordAlt = new BitSet(new long[]{2L});
    public static final BitSet followEscape = new BitSet(new long[]{2L});
    public static final BitSet followFlexy = new BitSet(new long[]{2L});
    public static final BitSet followStar = new BitSet(new long[]{2L});
    public static final BitSet followBinding = new BitSet(new long[]{2L});
    public static final BitSet followBucket = new BitSet(new long[]{2L});
    public static final BitSet followAlternatives = new BitSet(new long[]{2L});
    public static final BitSet followVariant = new BitSet(new long[]{2L});
    public static final BitSet followLb = new BitSet(new long[]{3094352L});
    public static final BitSet followLbBody = new BitSet(new long[]{270336L});
    public static final BitSet followPipe = new BitSet(new long[]{3094352L});
    public static final BitSet followPipeBody = new BitSet(new long[]{270336L});
    public static final BitSet followRb = new BitSet(new long[]{2L});
    public static final BitSet followLbS = new BitSet(new long[]{3118928L});
    public static final BitSet followLbSBody = new BitSet(new long[]{294912L});
    public static final BitSet followPipeS = new BitSet(new long[]{3118928L});
    public static final BitSet followPipeSBody = new BitSet(new long[]{294912L});
    public static final BitSet followRbS = new BitSet(new long[]{2L});
    public static final BitSet followTok = new BitSet(new long[]{524544L});
    public static final BitSet followLbBind = new BitSet(new long[]{524288L});
    public static final BitSet followBindName = new BitSet(new long[]{8192L});
    public static final BitSet followRbBind = new BitSet(new long[]{2L});
    public static final BitSet followBindNameShort = new BitSet(new long[]{2L});
    public static final BitSet followWordText = new BitSet(new long[]{2L});
    public static final BitSet followBuck = new BitSet(new long[]{524800L});
    public static final BitSet followLbC = new BitSet(new long[]{524288L});
    public static final BitSet followWordGroup = new BitSet(new long[]{32L});
    public static final BitSet followGroupColon = new BitSet(new long[]{2840400L});
    public static final BitSet followGroupBody = new BitSet(new long[]{16384L});
    public static final BitSet followRbC = new BitSet(new long[]{2L});
    public static final BitSet followGroupText = new BitSet(new long[]{32L});
    public static final BitSet followGroupColonA = new BitSet(new long[]{32L});
    public static final BitSet followGroupColonB = new BitSet(new long[]{524288L});
    public static final BitSet followGroupWord = new BitSet(new long[]{2L});
    public static final BitSet followGroupText2 = new BitSet(new long[]{2L});
    public static final BitSet followAltStart = new BitSet(new long[]{2826064L});
    public static final BitSet followAltElement = new BitSet(new long[]{2842448L});
    public static final BitSet followAltAngle = new BitSet(new long[]{2842448L});
    public static final BitSet followAltEnd = new BitSet(new long[]{2L});
    public static final BitSet followAngleStart = new BitSet(new long[]{2856784L});
    public static final BitSet followAngleEnd = new BitSet(new long[]{32768L});
    public static final BitSet followAngleBody = new BitSet(new long[]{2L});
    public static final BitSet followLt = new BitSet(new long[]{2824144L});
    public static final BitSet followLtBody = new BitSet(new long[]{128L});
    public static final BitSet followGt = new BitSet(new long[]{2L});
    public static final BitSet followVariantStart = new BitSet(new long[]{2832208L});
    public static final BitSet followVariantBody = new BitSet(new long[]{8192L});
    public static final BitSet followVariantEnd = new BitSet(new long[]{2L});

    /**
     * Receives every recognized construct; it starts null and must be assigned before
     * parsePattern, since the content rules call it directly and a null reference would throw
     * NullPointerException.
     */
    public PatternBuilder builder = null;

    public PatternParser(TokenStream input)
    {
        // Starts with a fresh shared state, so the follow stack and error flags begin empty.
        this(input, new RecognizerSharedState());
    }

    public PatternParser(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
    }

    @Override
    public String[] getTokenNames()
    {
        // The runtime turns token types into readable names through this array when it formats
        // error messages.
        return PatternParser.tokenNames;
    }

    @Override
    public String getGrammarFileName()
    {
        return "mobi/dorvaza/spl/matcher/parser/Pattern.g";
    }

    /**
     * Parses one sequence of elements. Tokens left after the last element that can start one are
     * not consumed here.
     */
    public final void parsePattern() {
        try {
            pushFollow(followElements);
            parseElements();
            // Pops the follow set pushed above; every pushFollow must be paired with this
            // decrement or recovery would consult stale sets.
            state._fsp--;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * Zero elements is a valid result, which lets empty group branches and empty bodies through.
     */
    public final void parseElements() throws RecognitionException {
        try {
            loop1:
            do {
                // The value 2 means stop. Only the tokens listed can begin an element, so anything
                // else, such as EOF, RB, RB_S, RB_C, V or GT, ends the loop and leaves the closer
                // for the calling rule to match.
                int alt1 = 2;
                switch (input.LA(1)) {
                case BUCK:
                case FLEXY:
                case LB:
                case LB_C:
                case LB_S:
                case PUNCTUATION:
                case STAR:
                case TOK:
                case WORD:
                case REPEAT:
                    alt1 = 1;
                    break;
                }

                switch (alt1) {
                case 1:
                    pushFollow(followElement);
                    parseElement();
                    state._fsp--;

                    // optional COL WORD after each element
                    int alt2 = 2;
                    switch (input.LA(1)) {
                    case COL:
                        alt2 = 1;
                        break;
                    }
                    if (alt2 == 1) {
                        pushFollow(followColonWord);
                        parseColonWord();
                        state._fsp--;
                    }
                    break;

                default:
                    break loop1;
                }
            } while (true);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    public final void parseColonWord() {
        try {
            // If either match raises, control jumps to the catch and addTag is not called.
            match(input, COL, followColon);
            Token s = (Token) match(input, WORD, followColonText);
            builder.addTag(s.getText());
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * Recognizes exactly one element and makes the matching builder calls; the alternative numbers
     * do not follow the order of the cases.
     */
    public final void parseElement() throws RecognitionException {
        try {
            // TOK leaves the initial value 5 in place, so it is routed to parseBinding. An
            // unlisted token throws NoViableAltException, which the catch below reports with no
            // builder call.
            int alt3 = 5;
            switch (input.LA(1)) {
            case BUCK:
                alt3 = 6;
                break;
            case FLEXY:
                alt3 = 3;
                break;
            case LB:
                alt3 = 9;
                break;
            case LB_C:
                alt3 = 7;
                break;
            case LB_S:
                alt3 = 10;
                break;
            case PUNCTUATION:
                alt3 = 2;
                break;
            case STAR:
                alt3 = 4;
                break;
            case TOK:
                break;
            case WORD:
                alt3 = 1;
                break;
            case REPEAT:
                alt3 = 8;
                break;
            default:
                throw new NoViableAltException("", 5, 0, input);
            }

            switch (alt3) {
                case 1: {
                    Token txt = (Token) match(input, WORD, followWordAlt);
                    builder.addWord(txt.getText());
                    break;
                }
                case 2: {
                    Token txt = (Token) match(input, PUNCTUATION, followEscape);
                    // escaped punctuation drops its leading backslash
                    if (txt.getText().startsWith("\\")) {
                        builder.addWord(txt.getText().substring(1));
                        break;
                    }
                    builder.addWord(txt.getText());
                    break;
                }
                case 3: {
                    Token fl = (Token) match(input, FLEXY, followFlexy);
                    builder.addFlexy(fl.getText());
                    break;
                }
                case 4:
                    match(input, STAR, followStar);
                    builder.addStar();
                    break;
                case 5:
                    pushFollow(followBinding);
                    parseBinding();
                    state._fsp--;
                    break;
                case 6:
                    pushFollow(followBucket);
                    parseBucket();
                    state._fsp--;
                    break;
                case 7:
                    pushFollow(followAlternatives);
                    parseAlternatives();
                    state._fsp--;
                    break;
                case 8:
                    pushFollow(followVariant);
                    parseVariant();
                    state._fsp--;
                    break;
                // A plain group opens with beginGroup, and each V begins another branch through
                // nextAlternative before RB closes it. LB a V b RB gives beginGroup, addWord a,
                // nextAlternative, addWord b, endGroup.
                case 9: {
                    match(input, LB, followLb);
                    builder.beginGroup();
                    pushFollow(followLbBody);
                    parseElements();
                    state._fsp--;
                    while (input.LA(1) == V) {
                        match(input, V, followPipe);
                        builder.nextAlternative();
                        pushFollow(followPipeBody);
                        parseElements();
                        state._fsp--;
                    }
                    match(input, RB, followRb);
                    builder.endGroup();
                    break;
                }
                case 10: {
                    match(input, LB_S, followLbS);
                    builder.beginGroup();
                    // Unlike LB, this form also announces the first branch, so LB_S a V b RB_S
                    // gives beginGroup, nextAlternative, a, nextAlternative, b, endGroup.
                    builder.nextAlternative();
                    pushFollow(followLbSBody);
                    parseElements();
                    state._fsp--;
                    while (input.LA(1) == V) {
                        match(input, V, followPipeS);
                        builder.nextAlternative();
                        pushFollow(followPipeSBody);
                        parseElements();
                        state._fsp--;
                    }
                    // This form must be closed by RB_S; RB belongs to the plain group and to
                    // repeat.
                    match(input, RB_S, followRbS);
                    builder.endGroup();
                    break;
                }
                default:
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * Accepts TOK followed by either LB WORD RB or a bare WORD; any other token after TOK throws
     * NoViableAltException.
     */
    public final void parseBinding() {
        try {
            String w1 = null;
            int alt4 = 1;
            match(input, TOK, followTok);
            switch (input.LA(1)) {
            case LB:
                break;
            case WORD:
                alt4 = 2;
                break;
            default:
                throw new NoViableAltException("", 6, 0, input);
            }

            switch (alt4) {
                case 1:
                    match(input, LB, followLbBind);
                    pushFollow(followBindName);
                    w1 = parseWord();
                    state._fsp--;
                    match(input, RB, followRbBind);
                    break;
                case 2:
                    pushFollow(followBindNameShort);
                    w1 = parseWord();
                    state._fsp--;
                    break;
                default:
                    break;
            }

            // Both spellings end up here with the word as the name and null as the second
            // argument, which is different from the bucket form.
            builder.addToken(w1, null);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * Returns the text of the matched WORD, or null when the match raised and recovery ran;
     * callers pass the result to the builder as it is.
     */
    public final String parseWord() {
        String r = null;
        try {
            Token w = (Token) match(input, WORD, followWordText);
            r = w.getText();
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
            r = null;
        }
        return r;
    }

    public final void parseBucket() {
        // The value 2 is the default for the double-colon form and is kept only when LA(3) is COL.
        int alt5 = 2;
        try {
            match(input, BUCK, followBuck);
            // Up to three tokens of lookahead choose the form: LB_C gives a bound body (1), WORD
            // COL COL gives a named single token (2), and WORD followed by anything else that may
            // follow an element gives a plain token (3).
            switch (input.LA(1)) {
            case LB_C:
                alt5 = 1;
                break;
            case WORD:
                switch (input.LA(2)) {
                case Token.EOF:
                case BUCK:
                case FLEXY:
                case GT:
                case LB:
                case LB_C:
                case LB_S:
                case LT:
                case PUNCTUATION:
                case RB:
                case RB_C:
                case RB_S:
                case STAR:
                case TOK:
                case V:
                case WORD:
                case REPEAT:
                    alt5 = 3;
                    break;
                case COL:
                    // WORD COL WORD is a plain token followed by a tag, so parseElements handles
                    // the tag later. BUCK x COL y therefore gives addToken("x","x") and then
                    // addTag("y").
                    switch (input.LA(3)) {
                    case COL:
                        break;
                    case WORD:
                        alt5 = 3;
                        break;
                    default:
                        throw new NoViableAltException("", 7, 3, input);
                    }
                    break;
                default:
                    throw new NoViableAltException("", 7, 2, input);
                }
                break;
            default:
                throw new NoViableAltException("", 7, 0, input);
            }

            switch (alt5) {
                case 1: {
                    match(input, LB_C, followLbC);
                    Token txt = (Token) match(input, WORD, followWordGroup);
                    match(input, COL, followGroupColon);
                    // The name is known once the COL has been matched, and endBinding is called
                    // before RB_C is matched.
                    builder.beginBinding(txt.getText());
                    pushFollow(followGroupBody);
                    parseElements();
                    state._fsp--;
                    builder.endBinding();
                    match(input, RB_C, followRbC);
                    break;
                }
                case 2: {
                    pushFollow(followGroupText);
                    String name = parseWord();
                    state._fsp--;
                    match(input, COL, followGroupColonA);
                    match(input, COL, followGroupColonB);
                    Token txt = (Token) match(input, WORD, followGroupWord);
                    builder.beginBinding(name);
                    // BUCK x COL COL y gives beginBinding("x"), addToken("y","y") and endBinding.
                    builder.addToken(txt.getText(), txt.getText());
                    builder.endBinding();
                    break;
                }
                case 3: {
                    pushFollow(followGroupText2);
                    String t3 = parseWord();
                    state._fsp--;
                    // The word is passed as both arguments here, whereas parseBinding passes null
                    // as the second.
                    builder.addToken(t3, t3);
                    break;
                }
                default:
                    break;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * A set is LB_C, then one or more items, each a normal element or an LT GT angled group, then
     * RB_C, wrapped in beginSet and endSet.
     */
    public final void parseAlternatives() {
        try {
            match(input, LB_C, followAltStart);
            builder.beginSet();
            int cnt11 = 0;
            while (true) {
                int alt11 = 3;
                switch (input.LA(1)) {
                case BUCK:
                case FLEXY:
                case LB:
                case LB_C:
                case LB_S:
                case PUNCTUATION:
                case STAR:
                case TOK:
                case WORD:
                case REPEAT:
                    alt11 = 1;
                    break;
                // LT is recognized only here, so angled groups appear only as items of a set.
                case LT:
                    alt11 = 2;
                    break;
                default:
                    break;
                }

                switch (alt11) {
                case 1:
                    pushFollow(followAltElement);
                    parseElement();
                    state._fsp--;
                    break;
                case 2:
                    pushFollow(followAltAngle);
                    parseAngled();
                    state._fsp--;
                    break;
                default:
                    // at least one element is required
                    if (cnt11 < 1) {
                        // With no items, EarlyExitException goes straight to the catch, so neither
                        // RB_C nor endSet is reached.
                        throw new EarlyExitException(8, input);
                    }
                    // The loop exits only through this branch or through an exception. The stop
                    // token must be RB_C.
                    match(input, RB_C, followAltEnd);
                    builder.endSet();
                    return;
                }
                // The count only checks whether a set is empty.
                cnt11++;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * Angled content becomes a group with a single branch and no V handling, so a V inside ends
     * the body before GT is expected.
     */
    public final void parseAngled() {
        try {
            match(input, LT, followLt);
            builder.beginGroup();
            pushFollow(followLtBody);
            parseElements();
            state._fsp--;
            match(input, GT, followGt);
            builder.endGroup();
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * The REPEAT token carries its own opening parenthesis, so the body is closed by a plain RB
     * and bracketed by beginRepeat and endRepeat.
     */
    public final void parseVariant() {
        try {
            match(input, REPEAT, followVariantStart);
            builder.beginRepeat();
            pushFollow(followVariantBody);
            parseElements();
            state._fsp--;
            match(input, RB, followVariantEnd);
            builder.endRepeat();
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }
}
