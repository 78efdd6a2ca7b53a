/*
 * Turns parser callbacks into a tree of matchers by using a stack of frames. A begin call pushes a
 * frame and each add goes to the top frame. The matching end call pops that frame and wraps its
 * items in one matcher, which it adds to the frame beneath. The constructor pushes a root frame
 * that is never popped, so build gives the whole pattern only after every begin has had its end.
 * Matching goes breadth-first: matchAll feeds a list of states through one matcher, and distances
 * add up along each path so complete parses can be ranked.
 */
package mobi.dorvaza.spl.matcher.builder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import mobi.dorvaza.base.Token;
import mobi.dorvaza.client.resolvers.NumberResolver;
import mobi.dorvaza.spl.matcher.base.Matcher;
import mobi.dorvaza.spl.matcher.base.Tokenizer;
import mobi.dorvaza.spl.matcher.impl.SearchInput;
import mobi.dorvaza.spl.matcher.impl.SearchState;
import mobi.dorvaza.spl.matcher.mapping.Mapping;
import mobi.dorvaza.spl.text.TextUtils;

/**
 * Builds the matcher of one pattern from PatternParser's callbacks; build() returns it. Every
 * part finds every way it can match, so the caller can pick the best complete one.
 */
public class PatternBuilder {

    /**
     * Matches each word of a star with this distance, so that a literal word is preferred.
     */
    private static final int STAR_DISTANCE = 2;

    /**
     * One open group, binding, set or repeat: its alternatives so far and the items of the
     * current one.
     */
    private static final class Frame {
        final String name;
        /**
         * Finished alternatives; nextAlternative moves items here and gives the frame a new list
         * rather than clearing the old one, so a stored alternative keeps its items.
         */
        final List<List<Matcher>> alternatives = new ArrayList<List<Matcher>>();
        List<Matcher> items = new ArrayList<Matcher>();

        Frame(String name) {
            this.name = name;
        }
    }

    /**
     * The caller's list; nodes added to it are the same objects as those in the tree, so a body
     * set through it later takes effect in the built matcher.
     */
    private final List<Node> references;
    private final ArrayDeque<Frame> frames = new ArrayDeque<Frame>();

    /**
     * @param references gets every reference to a named sub-pattern, for the caller to set its body
     */
    public PatternBuilder(List<Node> references) {
        this.references = references;
        // The root frame, which collects the top-level items.
        frames.push(new Frame(null));
    }

    public Matcher build() {
        // Reads the top frame, which is the root only once every group, binding, set and repeat
        // has been closed.
        return new Sequence(frames.peek().items);
    }

    private void add(Matcher m) {
        frames.peek().items.add(m);
    }

    /**
     * A word is matched in its normal form. Punctuation alone is no word in the input, so it
     * matches there without consuming one.
     */
    public void addWord(String text) {
        String[] words = Tokenizer.tokenize(text).words;
        // Only the first word of text is used. A text that is all punctuation tokenizes to no
        // words and gives an empty Sequence, which hands the state back unchanged.
        add(words.length == 0 ? new Sequence(Collections.<Matcher>emptyList()) : new Word(words[0]));
    }

    public void addFlexy(String text) {
        // substring(1) drops the first character of the text, so an empty text throws.
        add(new Flexy(TextUtils.normalize(text.substring(1))));
    }

    public void addStar() {
        add(new Star());
    }

    /**
     * A reference to the sub-pattern name, giving a token of that name, with value when not null.
     */
    public void addToken(String name, String value) {
        // The node's body stays null here; the caller sets it through references before matching.
        Node node = new Node(name, value, null);
        references.add(node);
        add(node);
    }

    /**
     * Gives the element just added the value: a token itself, or else the token around it.
     */
    public void addTag(String value) {
        List<Matcher> items = frames.peek().items;
        // Must follow an add into the current frame; on an empty item list get(-1) throws.
        Matcher last = items.get(items.size() - 1);
        if (last instanceof Node) {
            ((Node) last).value = value;
        } else {
            // Replaces the element in place, so the tag covers exactly that element and nothing
            // added after it.
            items.set(items.size() - 1, new Tagged(value, last));
        }
    }

    public void beginGroup() {
        frames.push(new Frame(null));
    }

    public void nextAlternative() {
        Frame frame = frames.peek();
        // Stores the current alternative and starts a new one; endGroup adds the last, so n - 1
        // calls give n alternatives.
        frame.alternatives.add(frame.items);
        frame.items = new ArrayList<Matcher>();
    }

    public void endGroup() {
        Frame frame = frames.pop();
        frame.alternatives.add(frame.items);
        List<Matcher> alternatives = new ArrayList<Matcher>();
        for (List<Matcher> items : frame.alternatives) {
            alternatives.add(new Sequence(items));
        }
        // A group with no nextAlternative becomes Alternatives over a single Sequence.
        add(new Alternatives(alternatives));
    }

    public void beginBinding(String name) {
        frames.push(new Frame(name));
    }

    public void endBinding() {
        Frame frame = frames.pop();
        // The binding's name becomes a Node with its own body and no value, unless addTag gives
        // one next.
        add(new Node(frame.name, null, new Sequence(frame.items)));
    }

    public void beginSet() {
        frames.push(new Frame(null));
    }

    public void endSet() {
        // Each item added between beginSet and endSet is one unit that the set may reorder.
        add(new Unordered(frames.pop().items));
    }

    public void beginRepeat() {
        frames.push(new Frame(null));
    }

    public void endRepeat() {
        // All the items together form one body, which is repeated as a unit.
        add(new Repeat(new Sequence(frames.pop().items)));
    }

    /**
     * A null result from a matcher means no match and adds nothing; an empty list of states gives
     * an empty result.
     */
    private static List<SearchState> matchAll(Matcher m, Collection<SearchState> states, SearchInput in) {
        List<SearchState> result = new ArrayList<SearchState>();
        for (SearchState state : states) {
            Collection<SearchState> next = m.match(state, in);
            if (next != null) {
                result.addAll(next);
            }
        }
        return result;
    }

    static final class Word extends Matcher {
        private final String word;

        Word(String word) {
            this.word = word;
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            // Exact equality with the normalized input word; a state already past the last word
            // matches nothing.
            if (state.position < in.wordCount() && in.words()[state.position].equals(word)) {
                return buildResult(state, state.mapping, 1, 0);
            }
            return null;
        }
    }

    /**
     * One word, misspelt or inflected: its similarity, or that of its stem, must pass 0.8.
     */
    static final class Flexy extends Matcher {
        private final String word;
        private final String stem;

        Flexy(String word) {
            this.word = word;
            stem = TextUtils.stemNormalized(word);
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            if (state.position >= in.wordCount()) {
                return null;
            }
            String given = in.words()[state.position];
            String givenStem = TextUtils.stemNormalized(given);
            // Integer.MAX_VALUE marks that neither the word test nor the stem test passed.
            int distance = Integer.MAX_VALUE;
            // When both tests pass, the smaller of the two edit distances becomes the score.
            if (TextUtils.similarity(word, given) > 0.8) {
                distance = TextUtils.distance(word, given);
            }
            // Empty stems are skipped, so two words whose stems are both empty are not matched on
            // their stems.
            if (!stem.isEmpty() && !givenStem.isEmpty() && TextUtils.similarity(stem, givenStem) > 0.8) {
                distance = Math.min(distance, TextUtils.distance(stem, givenStem));
            }
            return distance == Integer.MAX_VALUE ? null : buildResult(state, state.mapping, 1, distance);
        }
    }

    /**
     * One or more words.
     */
    static final class Star extends Matcher {
        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            List<SearchState> result = new ArrayList<SearchState>();
            // Worked case: with 5 words and the state at position 2, n runs from 1 to 3, giving
            // states at 3, 4 and 5 with added distances 2, 4 and 6. At the end of the input the
            // result is empty, so a star never matches zero words.
            for (int n = 1; state.position + n <= in.wordCount(); n++) {
                result.addAll(buildResult(state, state.mapping, n, n * STAR_DISTANCE));
            }
            return result;
        }
    }

    static final class Sequence extends Matcher {
        private final List<Matcher> items;

        Sequence(List<Matcher> items) {
            this.items = items;
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            // Starts from one state and pushes every current state through each item in turn; an
            // empty item list returns the start state, and once no state survives the rest of the
            // items get none.
            Collection<SearchState> states = Collections.singletonList(state);
            for (Matcher m : items) {
                states = matchAll(m, states, in);
            }
            return states;
        }
    }

    public static final class Alternatives extends Matcher {
        private final List<Matcher> alternatives;

        public Alternatives(List<Matcher> alternatives) {
            this.alternatives = alternatives;
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            List<SearchState> result = new ArrayList<SearchState>();
            // Every alternative starts from the same state and their results are concatenated,
            // duplicates included.
            for (Matcher m : alternatives) {
                result.addAll(matchAll(m, Collections.singletonList(state), in));
            }
            return result;
        }
    }

    /**
     * Each item once, in any order.
     */
    static final class Unordered extends Matcher {
        private final List<Matcher> items;

        Unordered(List<Matcher> items) {
            this.items = items;
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            // Base case of the recursion: with no items left, the state passes through unchanged.
            if (items.isEmpty()) {
                return Collections.singletonList(state);
            }
            List<SearchState> result = new ArrayList<SearchState>();
            for (int i = 0; i < items.size(); i++) {
                List<Matcher> rest = new ArrayList<Matcher>(items);
                Matcher first = rest.remove(i);
                // Tries each item as the first, then the remaining items in any order from every
                // state it reaches. For A and B this tries A then B and B then A, so n items try
                // up to n! orders.
                result.addAll(matchAll(new Unordered(rest), matchAll(first, Collections.singletonList(state), in), in));
            }
            return result;
        }
    }

    /**
     * The body once or more; after the first time, only repeats that consume words.
     */
    static final class Repeat extends Matcher {
        private final Matcher body;

        Repeat(Matcher body) {
            this.body = body;
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            // The first pass keeps every result, including states where the body consumed no
            // words.
            List<SearchState> result = matchAll(body, Collections.singletonList(state), in);
            List<SearchState> frontier = result;
            while (!frontier.isEmpty()) {
                List<SearchState> next = new ArrayList<SearchState>();
                for (SearchState s : frontier) {
                    for (SearchState r : matchAll(body, Collections.singletonList(s), in)) {
                        // Only states that move forward go on to the next round. Because the
                        // position is bounded by the word count, the loop ends even when the body
                        // can match zero words.
                        if (r.position > s.position) {
                            next.add(r);
                        }
                    }
                }
                // The results of every repeat count add up, so each possible end position is
                // returned.
                result.addAll(next);
                frontier = next;
            }
            return result;
        }
    }

    /**
     * Gives its value to the token around the element.
     */
    static final class Tagged extends Matcher {
        private final String value;
        private final Matcher element;

        Tagged(String value, Matcher element) {
            this.value = value;
            this.element = element;
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            // Adds a mapping_start mark at the start position before the element runs; after it, a
            // mapping_end mark is added at each end position the element reaches.
            SearchState start = new SearchState(state.position, in.mappings.append(state.mapping, state.position, "mapping_start", value), state.distance);
            List<SearchState> result = new ArrayList<SearchState>();
            for (SearchState s : matchAll(element, Collections.singletonList(start), in)) {
                result.add(new SearchState(s.position, in.mappings.append(s.mapping, s.position, "mapping_end", value), s.distance));
            }
            return result;
        }
    }

    /**
     * A named token around its body: a binding, or a reference whose body the caller sets. Its
     * value, if any, is given last, so it wins over a value given inside. A token named Number
     * takes only the words NumberResolver reads.
     */
    public static final class Node extends Matcher {
        public final String name;
        String value;
        public Matcher body;

        Node(String name, String value, Matcher body) {
            this.name = name;
            this.value = value;
            this.body = body;
        }

        @Override
        public Collection<SearchState> match(SearchState state, SearchInput in) {
            // Opens the tag at the start position, so every state the body reaches carries the
            // tag_start mark.
            SearchState start = new SearchState(state.position, in.mappings.append(state.mapping, state.position, "tag_start", name), state.distance);
            List<SearchState> result = new ArrayList<SearchState>();
            for (SearchState s : matchAll(body, Collections.singletonList(start), in)) {
                // Passes the source words from the start to the end of this path to
                // NumberResolver; a null result drops only this path, and other end positions are
                // still tried.
                if (name.equals("Number") && NumberResolver.getInstance().resolve(new Token(in.source(state.position, s.position), null, null)) == null) {
                    continue;
                }
                Mapping m = s.mapping;
                if (value != null) {
                    // Both marks are placed at the end position, after everything the body added,
                    // so they span no words.
                    m = in.mappings.append(in.mappings.append(m, s.position, "mapping_start", value), s.position, "mapping_end", value);
                }
                // Closes the tag at the end position of each path that survives.
                result.add(new SearchState(s.position, in.mappings.append(m, s.position, "tag_end", name), s.distance));
            }
            return result;
        }
    }
}
