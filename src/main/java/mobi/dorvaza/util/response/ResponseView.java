/*
 * Turns a Response into displayable content and then into views. create flattens the response
 * value into a list of items, wrapping bubbles and remote lists along the way, and separately
 * joins the value's text. Any failure there replaces them with a system error text and a single
 * error item. createView inflates a vertical container and adds one view per item, with the layout
 * chosen by item type. Building the content binds to remote services and blocks until they
 * connect.
 */
package mobi.dorvaza.util.response;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.dorvaza.base.RecognitionScope;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.content.ContentBuilder;
import mobi.dorvaza.base.content.Utterance;
import mobi.dorvaza.client.content.Bubble;
import mobi.dorvaza.client.content.BubbleCallback;
import mobi.dorvaza.client.content.RemoteItemList;
import mobi.dorvaza.client.content.RemoteListView;
import mobi.dorvaza.client.content.RemoteProgressBar;
import mobi.dorvaza.ru.R;

/**
 * Provides view for a {@link Response}.
 */
public final class ResponseView {

    /**
     * createItem accepts only ExpandableBubble, CharSequence, RemoteViews, RemoteProgressBar and
     * Throwable elements; any other element ends in an AssertionError.
     */
    private final List<Object> items;

    /**
     * Null when the response value holds no text.
     */
    private final CharSequence text;

    private final Uri uri;

    /**
     * create fills this from Response.getState().
     */
    private final RecognitionScope source;

    /**
     * Handed to each ExpandableBubble at render time, so it only reaches them if set before
     * createView.
     */
    private BubbleCallback listener;

    public ResponseView(Uri uri, CharSequence text, List<Object> items, RecognitionScope source) {
        this.uri = uri;
        this.text = text;
        this.items = items;
        this.source = source;
    }

    public void setListener(BubbleCallback listener) {
        this.listener = listener;
    }

    public Uri getUri() {
        return uri;
    }

    public CharSequence getText() {
        return text;
    }

    public RecognitionScope getSource() {
        return source;
    }

    public View createView(Context context, ViewGroup container) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the returned view is not yet attached to container.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.bubble_vertical, container, false);

        for (Object item : items) {
            View itemView = createItem(item, context, view);
            view.addView(itemView);
        }

        return view;
    }

    private View createItem(Object item, Context context, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if (item instanceof ExpandableBubble) {
            view = inflater.inflate(R.layout.bubble_out, parent, false);
            ExpandableBubble bubble = (ExpandableBubble) item;
            // The URI is the same one wrapItem already set; the listener is known only now.
            bubble.setUri(uri);
            bubble.setListener(listener);
            ((ViewGroup) view).addView(bubble.createView(context, (ViewGroup) view));
        } else if (item instanceof CharSequence) {
            view = inflater.inflate(R.layout.bubble_plain_text, parent, false);
            ((TextView) view.findViewById(R.id.bubble_left)).setText((CharSequence) item);
        } else if (item instanceof RemoteViews) {
            // Remote views are applied as they are, without a bubble frame.
            view = ((RemoteViews) item).apply(context, parent);
        } else if (item instanceof RemoteProgressBar) {
            view = inflater.inflate(R.layout.bubble_progress, parent, false);
        } else if (item instanceof Throwable) {
            Throwable error = (Throwable) item;
            view = inflater.inflate(R.layout.bubble_error, parent, false);
            String message = error.getLocalizedMessage();
            ((TextView) view.findViewById(R.id.bubble_left)).setText(message);
        } else {
            throw new AssertionError();
        }

        return view;
    }

    /**
     * Does the blocking remote work, so the calling thread waits for any services this needs to
     * bind.
     */
    public static ResponseView create(Context context, Response response) {
        Pair<CharSequence, List<Object>> content = buildContent(context, response);
        return new ResponseView(response.getUri(), content.first, content.second, response.getState());
    }

    /*
     * Content builder.
     */

    private static Pair<CharSequence, List<Object>> buildContent(Context context, Response response) {
        try {
            return Pair.create(extractText(response), collectContent(context, response));
        } catch (Throwable ignore) {
            // Any Throwable from text extraction or flattening ends here, including unsupported
            // item types and failed binds.
            return Pair.create(errorText(context), fallbackContent(context, response));
        }
    }

    private static CharSequence extractText(Response response) {
        StringBuilder sb = null;

        Object value = response.getValue();
        if (value != null) {
            sb = new StringBuilder();
            appendText(value, sb);
            // No text yields null, so a caller never gets an empty builder.
            if (sb.length() == 0) {
                sb = null;
            }
        }

        return sb;
    }

    /**
     * Extract textual content.
     */
    private static void appendText(Object item, StringBuilder sb) {
        // Any other type, such as a Bubble or RemoteViews, adds no text.
        if (item instanceof Utterance) {
            // An utterance adds its text here, while collectInto uses its value, so the joined
            // text and the displayed items can differ.
            appendText(((Utterance) item).getText(), sb);
        } else if (item instanceof Iterable<?>) {
            for (Object i : (Iterable<?>) item) {
                appendText(i, sb);
            }
        } else if (item instanceof Object[]) {
            for (Object i : (Object[]) item) {
                appendText(i, sb);
            }
        } else if (item instanceof CharSequence) {
            CharSequence text = (CharSequence) item;
            // A space goes only between pieces: "Hi" and then "there" give "Hi there".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(ContentBuilder.toPlainText(text));
        }
    }

    private static CharSequence errorText(Context context) {
        return context.getText(R.string.bubble_error_system);
    }

    /**
     * Flatten response value.
     */
    private static ArrayList<Object> collectContent(Context context, Response response) {
        ArrayList<Object> viewItems = new ArrayList<Object>();

        collectInto(context, response.getUri(), response.getValue(), viewItems);

        return viewItems;
    }

    /**
     * Walks nested utterances, iterables and arrays depth first, so [a, [b, c], d] flattens to a,
     * b, c, d; every leaf goes through wrapItem.
     */
    private static void collectInto(Context context, Uri uri, Object value, ArrayList<Object> viewItems) {
        if (value instanceof Utterance) {
            collectInto(context, uri, ((Utterance) value).getValue(), viewItems);
        } else if (value instanceof Iterable<?>) {
            for (Object item : (Iterable<?>) value) {
                collectInto(context, uri, item, viewItems);
            }
        } else if (value instanceof Object[]) {
            for (Object item : (Object[]) value) {
                collectInto(context, uri, item, viewItems);
            }
        } else {
            // A null or unsupported leaf makes wrapItem throw, which ends the whole flattening;
            // buildContent then switches to fallback content.
            viewItems.add(wrapItem(context, uri, value));
        }
    }

    private static Object wrapItem(Context context, Uri uri, Object value) {
        Object item;

        // Remote lists are turned into RemoteViews right away, connecting to their service on the
        // spot.
        if (value instanceof RemoteListView) {
            item = buildRemoteList(context, (RemoteListView) value);
        }
        else if (value instanceof Bubble) {
            Bubble bubble = (Bubble) value;
            // The bubble gets the response URI before ExpandableBubble may contact its service.
            bubble.setUri(uri);
            // The constructor may bind and block while it loads previews.
            item = new ExpandableBubble(context, bubble);
        }
        else if (value instanceof CharSequence || value instanceof RemoteViews ||
                value instanceof RemoteProgressBar || value instanceof Throwable) {
            item = value;
        } else {
            throw new IllegalArgumentException("Content of unsupported type " + value.getClass().getCanonicalName());
        }

        return item;
    }

    /**
     * Render a list preview. The list preview shows first 5 items from the {@link RemoteItemList remote list}. In case
     * the remote listeners provides more items, we provide a link to the {@link RemoteListActivity list activity}.
     */
    @Deprecated
    private static RemoteViews buildRemoteList(Context context, RemoteListView remoteListView) {
        // Inner container whose android.R.id.list receives the headers, then the rows, then the
        // "more" row.
        RemoteViews listView = new RemoteViews(context.getPackageName(), R.layout.bubble_list_in);

        if (remoteListView.getHeaderViews() != null) {
            // Cloned, so nesting the copy leaves the RemoteListView's own header views unchanged.
            listView.addView(android.R.id.list, remoteListView.getHeaderViews().clone());
        }

        RemoteListConnection connection = new RemoteListConnection(remoteListView);
        try {
            // A failed bind throws, which buildContent turns into the error item; unbind still
            // runs in the finally block.
            if (connection.bind(context)) {
                RemoteItemList remoteList = connection.awaitRemoteList();

                final int previewItemsCount = 5;

                // With 12 remote items, 5 rows are shown followed by a "more" row; with 4 items,
                // all 4 show and no "more" row is added.
                int displayItemsCount = Math.min(remoteList.getCount(), previewItemsCount);
                for (int index = 0; index < displayItemsCount; index++) {
                    RemoteViews viewItem = remoteList.getItemViews(index);
                    PendingIntent click = remoteList.getClickIntent(index);
                    // Rows without a click intent are added bare; the others are wrapped so that
                    // their content area fires the intent.
                    if (click == null) {
                        listView.addView(android.R.id.list, viewItem);
                    } else {
                        RemoteViews rvItem = new RemoteViews(context.getPackageName(), R.layout.bubble_list_item);
                        rvItem.addView(android.R.id.content, viewItem);
                        rvItem.setOnClickPendingIntent(android.R.id.content, click);
                        listView.addView(android.R.id.list, rvItem);
                    }
                }

                if (displayItemsCount < remoteList.getCount()) {
                    Intent details = new Intent(context, RemoteListActivity.class);
                    // PendingIntent matching compares intent data but not extras, so the data is
                    // what keeps these intents distinct for different services.
                    details.setData(remoteListView.getServiceIntent().getData());
                    details.putExtra("mobi.dorvaza.util.response.RemoteListActivity.intent.extra.LIST",
                            remoteListView);

                    RemoteViews rvItem = new RemoteViews(context.getPackageName(), R.layout.bubble_list_more);
                    rvItem.setOnClickPendingIntent(R.id.itm_expander, PendingIntent.getActivity(context, 0, details, 0));

                    listView.addView(android.R.id.list, rvItem);
                }
            }
            else {
                throw new IllegalArgumentException();
            }
        } catch (RemoteException e) {
            // After a RemoteException, the rows added so far are kept and the outer view is still
            // built and returned.
            e.printStackTrace();
        } finally {
            connection.unbind(context);
        }

        RemoteViews view = buildOuterView(context, remoteListView);

        view.addView(android.R.id.list, listView);

        return view;
    }

    private static RemoteViews buildOuterView(Context context, RemoteListView remoteListView) {
        // A container supplied by the list is cloned so that addView leaves the original
        // untouched; without one, the default bubble_list_out is used.
        RemoteViews view = remoteListView.getContainerViews();
        if (view == null) {
            return new RemoteViews(context.getPackageName(), R.layout.bubble_list_out);
        } else {
            return view.clone();
        }
    }

    private static List<Object> fallbackContent(Context context, Response response) {
        // The response component fills the format string, so the message names the component whose
        // content failed.
        String text = context.getString(R.string.bubble_error_system_fmt, response.getComponent());
        Throwable error = new Throwable(text);
        // A single error item, which createItem's Throwable branch shows with this text as its
        // message.
        return Collections.<Object>singletonList(error);
    }

}
