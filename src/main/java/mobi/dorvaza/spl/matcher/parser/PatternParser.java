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

// Token types used below are indices into tokenNames.
public class PatternParser extends Parser
{
    /**
     * The case labels and match calls below use these positions as raw numbers, so reordering or
     * inserting entries changes what every rule accepts.
     */
    public static final String[] tokenNames = new String[]{
            "<invalid>", "<EOR>", "<DOWN>", "<UP>",
            "BUCK", "COL", "FLEXY", "GT", "LB", "LB_C", "LB_S", "LT", "PUNCTUATION", "RB", "RB_C", "RB_S", "STAR", "TOK", "V", "WORD", "WS",
            "'repeat('"
    };

    /**
     * These follow sets are handed to match and pushFollow for error recovery only; which
     * alternative is taken is decided by the LA switches, not by them.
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
    public static final BitSet followLbC = new BitSet(new long[]{3118928L});
    public static final BitSet followLbCBody = new BitSet(new long[]{294912L});
    public static final BitSet followPipeC = new BitSet(new long[]{3118928L});
    public static final BitSet followPipeCBody = new BitSet(new long[]{294912L});
    public static final BitSet followRbS = new BitSet(new long[]{2L});
    public static final BitSet followTok = new BitSet(new long[]{524544L});
    public static final BitSet followLbBind = new BitSet(new long[]{524288L});
    public static final BitSet followBindName = new BitSet(new long[]{8192L});
    public static final BitSet followRbBind = new BitSet(new long[]{2L});
    public static final BitSet followBindNameShort = new BitSet(new long[]{2L});
    public static final BitSet followWordText = new BitSet(new long[]{2L});
    public static final BitSet followBuck = new BitSet(new long[]{524800L});
    public static final BitSet followLbS = new BitSet(new long[]{524288L});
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
     * Must be assigned before any parse method runs. It starts null, and every rule that
     * recognizes input calls it.
     */
    public PatternBuilder builder = null;

    public PatternParser(TokenStream input)
    {
        this(input, new RecognizerSharedState());
    }

    public PatternParser(TokenStream input, RecognizerSharedState state)
    {
        super(input, state);
    }

    @Override
    public String[] getTokenNames()
    {
        return PatternParser.tokenNames;
    }

    @Override
    public String getGrammarFileName()
    {
        return "mobi/dorvaza/spl/matcher/parser/Pattern.g";
    }

    /**
     * Entry rule. It never matches EOF, so a token that cannot start an element (a stray RB, V or
     * GT) ends parsing quietly and the rest of the input is left unread.
     */
    public final void parsePattern() {
        try {
            // Every pushFollow is paired with a _fsp-- right after the call. The shown callees
            // catch their own RecognitionException, so the pop is always reached and the follow
            // stack stays balanced.
            pushFollow(followElements);
            parseElements();
            state._fsp--;
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * Zero or more elements. Empty input is accepted. The loop stops at the first token outside
     * the start set, such as V, RB, RB_C, RB_S, GT or EOF, and leaves it for the caller to match.
     */
    public final void parseElements() throws RecognitionException {
        try {
            loop1:
            do {
                // 2 means stop. Only a token that can begin parseElement switches this to 1.
                int alt1 = 2;
                switch (input.LA(1)) {
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 16:
                case 17:
                case 19:
                case 21:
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
                    case 5:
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
            match(input, 5, followColon);
            Token s = (Token) match(input, 19, followColonText);
            builder.addTag(s.getText());
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    public final void parseElement() throws RecognitionException {
        try {
            // The default of 5 is what a TOK token keeps, since case 17 sets nothing and so routes
            // to parseBinding.
            int alt3 = 5;
            switch (input.LA(1)) {
            case 4:
                alt3 = 6;
                break;
            case 6:
                alt3 = 3;
                break;
            case 8:
                alt3 = 9;
                break;
            case 9:
                alt3 = 7;
                break;
            case 10:
                alt3 = 10;
                break;
            case 12:
                alt3 = 2;
                break;
            case 16:
                alt3 = 4;
                break;
            case 17:
                break;
            case 19:
                alt3 = 1;
                break;
            case 21:
                alt3 = 8;
                break;
            default:
                throw new NoViableAltException("", 5, 0, input);
            }

            switch (alt3) {
                case 1: {
                    Token txt = (Token) match(input, 19, followWordAlt);
                    builder.addWord(txt.getText());
                    break;
                }
                case 2: {
                    Token txt = (Token) match(input, 12, followEscape);
                    // escaped punctuation drops its leading backslash
                    if (txt.getText().startsWith("\\")) {
                        builder.addWord(txt.getText().substring(1));
                        break;
                    }
                    builder.addWord(txt.getText());
                    break;
                }
                case 3: {
                    Token fl = (Token) match(input, 6, followFlexy);
                    builder.addFlexy(fl.getText());
                    break;
                }
                case 4:
                    match(input, 16, followStar);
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
                case 9: {
                    match(input, 8, followLb);
                    builder.beginGroup();
                    pushFollow(followLbBody);
                    parseElements();
                    state._fsp--;
                    while (input.LA(1) == 18) {
                        match(input, 18, followPipe);
                        builder.nextAlternative();
                        pushFollow(followPipeBody);
                        parseElements();
                        state._fsp--;
                    }
                    // If RB is missing, the exception is caught in this method after beginGroup,
                    // so endGroup is not called for this group.
                    match(input, 13, followRb);
                    builder.endGroup();
                    break;
                }
                // Unlike the LB form, nextAlternative is also called before the first body. "a|b"
                // therefore gives two nextAlternative calls here but one in the LB form. This form
                // closes with RB_S, not RB.
                case 10: {
                    match(input, 10, followLbC);
                    builder.beginGroup();
                    builder.nextAlternative();
                    pushFollow(followLbCBody);
                    parseElements();
                    state._fsp--;
                    while (input.LA(1) == 18) {
                        match(input, 18, followPipeC);
                        builder.nextAlternative();
                        pushFollow(followPipeCBody);
                        parseElements();
                        state._fsp--;
                    }
                    match(input, 15, followRbS);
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
     * TOK followed by either LB WORD RB or a bare WORD. The token is added with a null second
     * argument. If the WORD fails to match, parseWord returns null and that null reaches addToken.
     */
    public final void parseBinding() {
        try {
            String w1 = null;
            int alt4 = 1;
            match(input, 17, followTok);
            switch (input.LA(1)) {
            case 8:
                break;
            case 19:
                alt4 = 2;
                break;
            default:
                throw new NoViableAltException("", 6, 0, input);
            }

            switch (alt4) {
                case 1:
                    match(input, 8, followLbBind);
                    pushFollow(followBindName);
                    w1 = parseWord();
                    state._fsp--;
                    match(input, 13, followRbBind);
                    break;
                case 2:
                    pushFollow(followBindNameShort);
                    w1 = parseWord();
                    state._fsp--;
                    break;
                default:
                    break;
            }

            builder.addToken(w1, null);
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * Returns null when no WORD is present, after reporting and recovering, so callers must accept
     * a null name.
     */
    public final String parseWord() {
        String r = null;
        try {
            Token w = (Token) match(input, 19, followWordText);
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
        // The default of 2 is kept only for BUCK WORD COL COL, the name::word form.
        int alt5 = 2;
        try {
            match(input, 4, followBuck);
            // Up to three tokens of lookahead tell the forms apart. LB_C starts a bound group.
            // With WORD, the next tokens decide. WORD COL COL takes the name-and-word form. WORD
            // COL WORD is a plain token whose COL WORD is left for parseElements to read as a tag.
            // WORD followed by anything in the list, including EOF (-1), is a plain token.
            switch (input.LA(1)) {
            case 9:
                alt5 = 1;
                break;
            case 19:
                switch (input.LA(2)) {
                case -1:
                case 4:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                    alt5 = 3;
                    break;
                case 5:
                    switch (input.LA(3)) {
                    case 5:
                        break;
                    case 19:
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
                    match(input, 9, followLbS);
                    Token txt = (Token) match(input, 19, followWordGroup);
                    // beginBinding runs only after LB_C WORD COL have all matched, so a malformed
                    // header opens no binding.
                    match(input, 5, followGroupColon);
                    builder.beginBinding(txt.getText());
                    pushFollow(followGroupBody);
                    parseElements();
                    state._fsp--;
                    // The binding is closed before RB_C is matched, so a missing RB_C still leaves
                    // it closed when the error is reported.
                    builder.endBinding();
                    match(input, 14, followRbC);
                    break;
                }
                case 2: {
                    pushFollow(followGroupText);
                    String name = parseWord();
                    state._fsp--;
                    match(input, 5, followGroupColonA);
                    match(input, 5, followGroupColonB);
                    Token txt = (Token) match(input, 19, followGroupWord);
                    // The single WORD after the double colon is both arguments of addToken,
                    // wrapped in a binding named by the first WORD.
                    builder.beginBinding(name);
                    builder.addToken(txt.getText(), txt.getText());
                    builder.endBinding();
                    break;
                }
                case 3: {
                    pushFollow(followGroupText2);
                    String t3 = parseWord();
                    state._fsp--;
                    // A bare bucket word is added with its text as both arguments. A null from
                    // parseWord is passed on as both.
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
     * LB_C, then one or more elements or angled groups, then RB_C, all inside beginSet/endSet. LT
     * is accepted only here, so parseAngled has no other entry.
     */
    public final void parseAlternatives() {
        try {
            match(input, 9, followAltStart);
            builder.beginSet();
            int cnt11 = 0;
            while (true) {
                // 3 means no further item; the default branch then checks the count and expects
                // RB_C.
                int alt11 = 3;
                switch (input.LA(1)) {
                case 4:
                case 6:
                case 8:
                case 9:
                case 10:
                case 12:
                case 16:
                case 17:
                case 19:
                case 21:
                    alt11 = 1;
                    break;
                case 11:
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
                        // An empty LB_C RB_C pair fails here before endSet, so beginSet stays
                        // unmatched for that set.
                        throw new EarlyExitException(8, input);
                    }
                    match(input, 14, followAltEnd);
                    builder.endSet();
                    return;
                }
                cnt11++;
            }
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * LT elements GT, built as a group. GT is only consumed here, which is why parseElements stops
     * on it.
     */
    public final void parseAngled() {
        try {
            match(input, 11, followLt);
            builder.beginGroup();
            pushFollow(followLtBody);
            parseElements();
            state._fsp--;
            match(input, 7, followGt);
            builder.endGroup();
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }

    /**
     * 'repeat(' elements RB, wrapped in beginRepeat/endRepeat. The closing token is the same RB
     * that ends an LB group.
     */
    public final void parseVariant() {
        try {
            match(input, 21, followVariantStart);
            builder.beginRepeat();
            pushFollow(followVariantBody);
            parseElements();
            state._fsp--;
            match(input, 13, followVariantEnd);
            builder.endRepeat();
        }
        catch (RecognitionException re) {
            reportError(re);
            recover(input, re);
        }
    }
}
