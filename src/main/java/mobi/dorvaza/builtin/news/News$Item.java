/*
 * Parcelable headline-and-link pair.
 */
package mobi.dorvaza.builtin.news;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One headline and the url of its story. A top-level class under its $ name, as its callers
 * write it.
 */
public class News$Item implements Parcelable {
	public final String title;
	public final String url;

	public News$Item(String title, String url) {
		this.title = title;
		this.url = url;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
	}

	public static final Creator<News$Item> CREATOR = new Creator<News$Item>() {
		@Override
		public News$Item createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so title is read before url, the same order
			// writeToParcel wrote them in.
			return new News$Item(source.readString(), source.readString());
		}

		@Override
		public News$Item[] newArray(int size) {
			return new News$Item[size];
		}
	};
}
