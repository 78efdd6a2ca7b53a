/*
 * Receives reports from DispatcherDelegate: reportInit from State.init, and reportMatch after each
 * submitted input. reportMatch carries the best match, its match type, and the milliseconds spent
 * matching and delivering.
 */
package mobi.dorvaza.core;

import android.util.SparseArray;

import java.util.ArrayList;

import mobi.dorvaza.base.PendingInput;
import mobi.dorvaza.base.PendingRequest;
import mobi.dorvaza.base.RecognitionScope;

/**
 * Told of the dispatcher's root modules once they are loaded, and of every input it matches.
 */
public interface AnalyticsListener {
	void reportInit(SparseArray<ArrayList<RecognitionScope>> rootMatches);

	void reportMatch(PendingInput pendingInput, RecognitionScope rootMatch, RecognitionScope exactMatch, int type, PendingRequest pendingRequest, long elapsedRealtime);
}
