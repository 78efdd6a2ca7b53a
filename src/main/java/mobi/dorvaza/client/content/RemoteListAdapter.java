package mobi.dorvaza.client.content;

/**
 * The agent's side of a {@link RemoteListView}: createListAdapter returns it for the LIST bind
 * that the view's service intent makes.
 */
@Deprecated
public abstract class RemoteListAdapter extends RemoteItemListStub {
}
