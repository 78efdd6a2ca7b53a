/*
 * Builds news topics from a parsed token.
 */
package mobi.dorvaza.builtin.news;

import java.util.ArrayList;
import java.util.List;

import mobi.dorvaza.base.Token;

/**
 * The topics a "Topic" token names: its value (the pattern's tag) is the topic id, its words the
 * topic's name; the topic is not tied to a locale. A token without a value names none.
 */
public class TopicProvider {
	public Iterable<News$Topic> getTopics(Token token) {
		List<News$Topic> topics = new ArrayList<News$Topic>();
		String id = token.resolveValue();
		// A token whose value doesn't resolve yields an empty list, not null.
		if (id != null)
			topics.add(new News$Topic(id, token.getSource(), ""));
		return topics;
	}
}
