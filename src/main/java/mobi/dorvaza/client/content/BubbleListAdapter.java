/*
 * Turns an agent's createBubble into the RemoteBubbleList reads. getBubble builds a new bubble on
 * every call, nothing is cached, and getPreview falls back to it; getCount is left to the
 * subclass.
 */
package mobi.dorvaza.client.content;

/**
 * The agent's side of a list bubble: AssistantAgent.createListAdapter returns it for the LIST bind
 * that Bubble.getServiceIntent makes.
 */
public abstract class BubbleListAdapter extends RemoteBubbleListStub {

    public abstract Bubble createBubble(int position);

    @Override
    public Bubble getBubble(int position) {
        return createBubble(position);
    }

    /**
     * The full bubble unless the adapter has a lighter one.
     */
    @Override
    public Bubble getPreview(int position) {
        return getBubble(position);
    }
}
