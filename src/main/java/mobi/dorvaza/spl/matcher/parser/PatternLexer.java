/*
 * Hand-written lexer for the pattern language: each mTokens call reads one character, decides its
 * type, consumes the rest of that token, and leaves the type in state.type for the ANTLR runtime,
 * which builds the token from the consumed text. White space is consumed and dropped here, so the
 * parser sees only the typed tokens.
 */
package mobi.dorvaza.spl.matcher.parser;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Splits a pattern into the tokens PatternParser reads; the types are indices into its
 * tokenNames. Single characters: $ : &gt; ( { [ &lt; ) } ] * @ |. A WORD is a run of letters,
 * digits and - ' . _ ("repeat" right before "(" is the one token 'repeat('); FLEXY is ~ and such
 * a run. A backslash and the character after it, or any other character, is PUNCTUATION. White
 * space is skipped.
 */
public class PatternLexer extends Lexer
{
    public static final int BUCK = 4;
    public static final int COL = 5;
    public static final int FLEXY = 6;
    public static final int GT = 7;
    public static final int LB = 8;
    public static final int LB_C = 9;
    public static final int LB_S = 10;
    public static final int LT = 11;
    public static final int PUNCTUATION = 12;
    public static final int RB = 13;
    public static final int RB_C = 14;
    public static final int RB_S = 15;
    public static final int STAR = 16;
    public static final int TOK = 17;
    public static final int V = 18;
    public static final int WORD = 19;
    public static final int WS = 20;
    public static final int REPEAT = 21;

    /**
     * SINGLE and SINGLE_TYPES are parallel: the character at index i gets type i, so ':' gives COL
     * and '|' gives V; reordering one without the other changes the types.
     */
    private static final String SINGLE = "$:>({[<)}]*@|";
    private static final int[] SINGLE_TYPES = {BUCK, COL, GT, LB, LB_C, LB_S, LT, RB, RB_C, RB_S, STAR, TOK, V};

    public PatternLexer(CharStream input)
    {
        super(input, new RecognizerSharedState());
    }

    @Override
    public String getGrammarFileName()
    {
        return "mobi/dorvaza/spl/matcher/parser/Pattern.g";
    }

    @Override
    public void mTokens() {
        // The first character is consumed before it is classified, so every token takes at least
        // one character and lexing always moves forward.
        int c = input.LA(1);
        input.consume();
        if (Character.isWhitespace(c)) {
            while (Character.isWhitespace(input.LA(1))) {
                input.consume();
            }
            state.type = WS;
            // skip() drops the token so the parser never sees white space.
            skip();
        } else if (SINGLE.indexOf(c) >= 0) {
            state.type = SINGLE_TYPES[SINGLE.indexOf(c)];
        } else if (c == '~' || isWordChar(c)) {
            while (isWordChar(input.LA(1))) {
                input.consume();
            }
            state.type = c == '~' ? FLEXY : WORD;
            // getText() is the text consumed so far, so only the exact word "repeat" directly
            // followed by "(" becomes REPEAT; "repeat (" with a space gives WORD, then LB.
            if (state.type == WORD && input.LA(1) == '(' && getText().equals("repeat")) {
                input.consume();
                state.type = REPEAT;
            }
        } else {
            // A backslash at the very end is a one-character PUNCTUATION; otherwise the escaped
            // character is taken with it.
            if (c == '\\' && input.LA(1) != CharStream.EOF) {
                input.consume();
            }
            state.type = PUNCTUATION;
        }
    }

    private static boolean isWordChar(int c) {
        // EOF is checked first so the end of input never extends a word.
        return c != CharStream.EOF && (Character.isLetterOrDigit(c) || "-'._".indexOf(c) >= 0);
    }
}
