/*
 * A topic with a locale, on top of RemoteModel's id and name.
 */
package mobi.dorvaza.builtin.news;

import mobi.dorvaza.client.model.RemoteModel;

/**
 * A news topic by the id the server knows it by. An empty locale means the topic is served in
 * every language. A top-level class under its $ name, as its callers write it.
 */
public class News$Topic extends RemoteModel {
	public final String locale;

	public News$Topic(String id, String name, String locale) {
		// Id and name are kept by RemoteModel.
		super(id, name);
		this.locale = locale;
	}
}
