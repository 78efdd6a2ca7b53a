/*
 * Turns handler messages into ConversationActivity actions, one action per what code. The actions
 * run in order: dispatching input, setting the shortcuts icon, welcoming, editing request and
 * response bubbles, scrolling, and opening the camera, shortcuts or mic overlay. The obj of each
 * message carries the payload for its case, such as a uri, a Pair or a request key. Unknown codes
 * return false, so the Handler falls back to its own handleMessage.
 */
package mobi.dorvaza;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.Response;
import mobi.dorvaza.base.Session;
import mobi.dorvaza.content.QueryUris;
import mobi.dorvaza.core.DispatcherBinder;
import mobi.dorvaza.util.response.ResponseView;
import mobi.dorvaza.welcome.WelcomeDispatcher;

class ConversationHandler implements Handler.Callback {
	final ConversationActivity activity;

	ConversationHandler(ConversationActivity activity) {
		this.activity = activity;
	}

	@Override @SuppressWarnings("unchecked") public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				// A CharSequence is spoken; any other obj is a PendingInput to dispatch. Spoken input
				// comes as a bare query uri: it goes from the current uri, as typed input does.
				if (msg.obj instanceof CharSequence) {
					activity.speak((CharSequence) msg.obj, null);
				} else {
					PendingInput input = (PendingInput) msg.obj;
					activity.dispatchInput(QueryUris.SCHEME.equals(input.getOrigin().getScheme())
							? new PendingInput(activity.currentUri, input.getCharSequence()) : input);
				}
				return true;
			case 256:
				activity.setShortcutsIcon(msg.arg1);
				return true;
			case 512:
				// Reads the session from the bound dispatcher, so a 512 message only works while
				// the core connection is attached.
				DispatcherBinder binder = activity.coreConnection.asBinder();
				Session session = binder.getSession();
				new WelcomeDispatcher(activity, session).dispatch(activity.currentUri);
				return true;
			case 8192:
				activity.removeBubblesForRequest((String) msg.obj);
				return true;
			case 12288:
				// Only the raw Pair type is checked by this cast. The element types are taken on
				// trust from the sender.
				Pair<PendingInput, String> info = (Pair<PendingInput, String>) msg.obj;
				activity.addRequestBubblesFromPair(info);
				return true;
			case 1024:
				activity.removeResponseView((Uri) msg.obj);
				return true;
			case 2048:
				activity.replaceResponse((Pair<Uri, ResponseView>) msg.obj);
				return true;
			case 1280:
				activity.resolveResponse((Pair<Uri, Response>) msg.obj);
				return true;
			case 4096:
				activity.trimBubbles();
				return true;
			case 48:
				// arg1 is the index of a child in bubblesLayout. The scroller moves so that the
				// child's top edge lines up with its top.
				int index = msg.arg1;
				activity.bubblesScroller.smoothScrollTo(0, activity.bubblesLayout.getChildAt(index).getTop());
				return true;
			case 65536:
				activity.openCamera();
				return true;
			case 131072:
				activity.openShortcuts();
				return true;
			case 196608:
				activity.openMicOverlay();
				return true;
		}
		return false;
	}
}
