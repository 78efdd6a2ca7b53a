/*
 * Parcelable creator for Response. createFromParcel hands the whole parcel to the Response(Parcel)
 * constructor, and newArray returns a null-filled array of the requested size.
 */
package mobi.dorvaza.base;

import android.os.Parcel;
import android.os.Parcelable;

class ResponseCreator implements Parcelable.Creator<Response> {
    @Override
    public Response createFromParcel(Parcel source) {
        return readResponse(source);
    }

    @Override
    public Response[] newArray(int size) {
        return createArray(size);
    }

    public Response readResponse(Parcel in) {
        return new Response(in);
    }

    public Response[] createArray(int size) {
        return new Response[size];
    }
}
