/*
 * Describes a reply view as data that can cross process boundaries: the layout id, texts by view
 * id, click targets and, for list bubbles, the list intent and view id. The app inflates it with
 * createView or createListItemView, and bindView wires the clicks to the owning bubble's callback.
 * The showing screen must set that callback after unparcelling, because it is not written to the
 * Parcel. A list bubble's getServiceIntent needs getViewIntent and setUri to have been called
 * first.
 */
package mobi.dorvaza.client.content;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.dorvaza.base.AppUris;
import mobi.dorvaza.base.PendingRequest;

/**
 * A reply view an agent describes: a layout, the texts of its views and the intents their clicks
 * send, inflated by the app with createView. A tap on the bubble sends its content intent, filled
 * in with the bubble's intent; a tap on a view set with setButtonIntent sends the content intent
 * filled in with that view's intent. A click action, when set, is submitted as a request instead.
 * A list item (createListItemView) sends through its list bubble's content intent, uri and
 * callback. getViewIntent puts a list into a view: its extras reach the agent's
 * createListAdapter.
 */
public class Bubble implements Parcelable {

    private final int layoutId;

    /**
     * Maps a view id to its text. Each id must name a TextView in the layout, since bindView casts
     * the found view.
     */
    private final SparseArray<CharSequence> texts;

    /**
     * Maps a view id to the fill-in intent sent with the content intent when that view is clicked.
     */
    private final SparseArray<Intent> buttonIntents;

    private PendingIntent contentIntent;

    /**
     * The fill-in intent sent with the content intent when the whole bubble is tapped; may be
     * null.
     */
    private Intent intent;

    private PendingRequest.Builder clickAction;

    /**
     * The view that holds the list; negative for none.
     */
    private int listViewId = -1;

    private Intent listIntent;

    private Uri uri;

    /**
     * Not parcelled: each screen that shows the bubble sets its own.
     */
    private BubbleCallback callback;

    public Bubble(int layoutId) {
        this(layoutId, new SparseArray<CharSequence>(), new SparseArray<Intent>());
    }

    /**
     * Used by the parcel reader to put back the unparcelled maps.
     */
    private Bubble(int layoutId, SparseArray<CharSequence> texts, SparseArray<Intent> buttonIntents) {
        this.layoutId = layoutId;
        this.texts = texts;
        this.buttonIntents = buttonIntents;
    }

    public void setText(int viewId, CharSequence text) {
        texts.put(viewId, text);
    }

    public void setButtonIntent(int viewId, Intent intent) {
        buttonIntents.put(viewId, intent);
    }

    public void setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Made on first use; built against the bubble's uri on a click.
     */
    public PendingRequest.Builder getClickAction() {
        if (clickAction == null) {
            clickAction = new PendingRequest.Builder();
        }
        return clickAction;
    }

    /**
     * Shows a list in the view viewId; the returned intent carries the list's extras.
     */
    public Intent getViewIntent(int viewId) {
        // Each call sets the list view, and the last call wins. The intent is created once and
        // returned again on later calls, so extras added across calls accumulate.
        listViewId = viewId;
        if (listIntent == null) {
            listIntent = new Intent();
        }
        return listIntent;
    }

    public int getListViewId() {
        return listViewId;
    }

    /**
     * Binds the replying agent with the LIST action and the bubble's uri.
     */
    public Intent getServiceIntent() {
        // Copies listIntent, so getViewIntent must have been called first; the list's extras
        // travel with the bind.
        return new Intent(listIntent).setAction("mobi.dorvaza.intent.action.LIST").setData(uri)
                .setComponent(AppUris.componentOf(uri));
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setCallback(BubbleCallback callback) {
        this.callback = callback;
    }

    public View createView(Context context, ViewGroup parent) {
        // The bubble is its own owner here, so its clicks use its own content intent, uri and
        // callback.
        return bindView(LayoutInflater.from(context).inflate(layoutId, parent, false), this);
    }

    public View createListItemView(Context context, ViewGroup parent, Bubble list) {
        // Inflates this item's layout and texts but makes the list bubble the owner. Clicks go
        // through the list's callback, content intent and uri, while the fill-in data and the
        // click action come from the item.
        return bindView(LayoutInflater.from(context).inflate(layoutId, parent, false), list);
    }

    private View bindView(View view, final Bubble owner) {
        // Every text key must exist as a view in the inflated layout, since findViewById's result
        // is used directly.
        for (int i = 0; i < texts.size(); i++) {
            ((TextView) view.findViewById(texts.keyAt(i))).setText(texts.valueAt(i));
        }
        // A button on the root view takes its click.
        if (clickAction != null || owner.contentIntent != null) {
            // The root click is wired only when there is something to send, so a bubble with
            // neither a click action nor a content intent stays unclickable.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A button on the root view takes its click.
        if (clickAction != null) {
                        // The click action is built against the owner's uri. The owner's callback
                        // must be set by the time of the click.
                        owner.callback.submitRequest(clickAction.build(owner.uri));
                    } else {
                        owner.callback.sendPendingIntent(owner.contentIntent, intent);
                    }
                }
            });
        }
        // Each button gets its own listener, holding its intent in a final local, so every
        // listener sends its own data.
        for (int i = 0; i < buttonIntents.size(); i++) {
            final Intent data = buttonIntents.valueAt(i);
            view.findViewById(buttonIntents.keyAt(i)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.callback.sendPendingIntent(owner.contentIntent, data);
                }
            });
        }
        return view;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match createFromParcel exactly; the callback is left out.
        dest.writeInt(layoutId);
        dest.writeSparseArray(texts);
        dest.writeSparseArray(buttonIntents);
        dest.writeParcelable(contentIntent, flags);
        dest.writeParcelable(intent, flags);
        dest.writeParcelable(clickAction, flags);
        dest.writeInt(listViewId);
        dest.writeParcelable(listIntent, flags);
        dest.writeParcelable(uri, flags);
    }

    public static final Creator<Bubble> CREATOR = new Creator<Bubble>() {
        @Override
        public Bubble createFromParcel(Parcel source) {
            // Bubble's class loader lets the Parcel find the creators of the nested parcelled
            // types, such as the click action.
            final ClassLoader loader = Bubble.class.getClassLoader();
            final Bubble bubble = new Bubble(source.readInt(), source.<CharSequence>readSparseArray(loader),
                    source.<Intent>readSparseArray(loader));
            bubble.contentIntent = source.readParcelable(loader);
            bubble.intent = source.readParcelable(loader);
            bubble.clickAction = source.readParcelable(loader);
            bubble.listViewId = source.readInt();
            bubble.listIntent = source.readParcelable(loader);
            bubble.uri = source.readParcelable(loader);
            return bubble;
        }

        @Override
        public Bubble[] newArray(int size) {
            return new Bubble[size];
        }
    };
}
