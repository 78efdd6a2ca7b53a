/*
 * Keeps the given iterable of names as it is, in a public final field, without copying it.
 */
package mobi.dorvaza.core.entries;

/**
 * One command of a component's module, with the phrases the shortcuts list shows for it.
 */
public class ComponentRecord {
	public final Iterable<String> entryNames;

	public ComponentRecord(Iterable<String> entryNames) {
		this.entryNames = entryNames;
	}
}
