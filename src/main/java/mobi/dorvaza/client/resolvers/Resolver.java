/*
 * The one method each resolver implements with its own result type, from Integer to a list of
 * models.
 */
package mobi.dorvaza.client.resolvers;

import mobi.dorvaza.base.Token;

/**
 * Turns a token as the dispatcher hands it to an agent into a value. A resolver works from the
 * token's value (the pattern's tag) when it has one, else from its source (the matched words).
 * A null token resolves to null.
 */
public interface Resolver<T> {
    T resolve(Token token);
}
