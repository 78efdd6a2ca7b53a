/*
 * DispatcherDelegate calls onInput or onRequest before delivering, with the tag that also names
 * the request's uri, and calls onResponse after storing each reply.
 */
package mobi.dorvaza.core;

import android.net.Uri;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.Response;

/**
 * The client's side of a dispatcher session: each input and request it starts, under its request
 * tag, and each response that comes back.
 */
public interface DispatcherCallback {
	void onResponse(Uri responseUri, Response response);

	void onRequest(PendingRequest request, String requestTag);

	void onInput(PendingInput input, String requestTag);
}
