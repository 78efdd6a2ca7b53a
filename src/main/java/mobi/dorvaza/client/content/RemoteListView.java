/*
 * Carries a list reply across processes: the LIST intent that binds the agent for its rows, plus
 * an optional header and container as RemoteViews. Only the intent is fixed at construction;
 * header and container are set afterwards and may stay null. writeToParcel and CREATOR keep the
 * order intent, header, container.
 */
package mobi.dorvaza.client.content;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

/**
 * A response value showing the first rows of an agent's {@link RemoteItemList}, under an optional
 * header and inside an optional container (its android:id/list takes the rows). Made by
 * RemoteListAgent.createListView.
 */
@Deprecated
public final class RemoteListView implements Parcelable {

    private final Intent serviceIntent;

    private RemoteViews headerViews;

    private RemoteViews containerViews;

    public RemoteListView(Intent serviceIntent) {
        // Stored as given, not copied, so later changes to that intent show through.
        this.serviceIntent = serviceIntent;
    }

    /**
     * Binds the agent with the LIST action for the rows.
     */
    public Intent getServiceIntent() {
        return serviceIntent;
    }

    public RemoteViews getHeaderViews() {
        return headerViews;
    }

    public void setHeader(RemoteViews headerViews) {
        this.headerViews = headerViews;
    }

    public RemoteViews getContainerViews() {
        return containerViews;
    }

    public void setContainer(RemoteViews containerViews) {
        this.containerViews = containerViews;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(serviceIntent, flags);
        dest.writeParcelable(headerViews, flags);
        dest.writeParcelable(containerViews, flags);
    }

    public static final Creator<RemoteListView> CREATOR = new Creator<RemoteListView>() {
        @Override
        public RemoteListView createFromParcel(Parcel source) {
            final ClassLoader loader = RemoteListView.class.getClassLoader();
            // The intent is read first because the constructor needs it. The nullable header and
            // container follow in write order.
            final RemoteListView view = new RemoteListView((Intent) source.readParcelable(loader));
            view.headerViews = source.readParcelable(loader);
            view.containerViews = source.readParcelable(loader);
            return view;
        }

        @Override
        public RemoteListView[] newArray(int size) {
            return new RemoteListView[size];
        }
    };
}
