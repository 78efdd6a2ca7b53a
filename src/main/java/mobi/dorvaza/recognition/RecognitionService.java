/*
 * Bound service that picks a speech recognition service when it is created and hands clients one
 * shared RecognitionBinder. onCreate lists the installed recognition services and prefers one
 * whose package and class match a known pair. With none installed, no binder exists and binds
 * return null. Bind counting makes the binder create its recognizer on the first bind and destroy
 * it when the last client unbinds. Static fields hold the RMS scale and the run of empty results
 * that the binder updates.
 */
package mobi.dorvaza.recognition;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;
import android.speech.SpeechRecognizer;

import java.util.List;

import mobi.dorvaza.util.LocaleHelper;
import mobi.dorvaza.util.Logger;

public class RecognitionService extends Service {
    /**
     * Multiplier that turns recognizer RMS readings into volume levels: 1000 from API 16 on, 333
     * before.
     */
    static final int rmsScale = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? 1000 : 333;

    private static final Intent recognizerIntent = new Intent("android.speech.RecognitionService");

    private static final ComponentName[] knownRecognizers = {
        new ComponentName("com.google.android.googlequicksearchbox",
                "com.google.android.voicesearch.GoogleRecognitionService"),
        new ComponentName("com.google.android.voicesearch",
                "com.google.android.voicesearch.GoogleRecognitionService")
    };
    /**
     * The matched known component, or null so that the platform default is used.
     */
    ComponentName knownRecognizer;

    private int bindCount;
    private RecognitionBinder binder;

	@Override public void onCreate() {
		LocaleHelper.applyLocale(this);
        // detect best recognizer
        List<ResolveInfo> resolved = getPackageManager().queryIntentServices(
            recognizerIntent, 0);

        if (resolved.isEmpty()) {
            Logger.log("RecognitionService: NOT AVAILABLE !!!");
        } else {
            for (ResolveInfo ri : resolved) {
                ServiceInfo si = ri.serviceInfo;
                String packageName = si.packageName;
                String className = si.name;

                // The labelled break leaves only the inner loop, so the outer loop keeps scanning
                // and a later match in the resolved list replaces an earlier one.
                Search: for (ComponentName recognizer : knownRecognizers) {
                    String knownPackageName = recognizer.getPackageName();
                    String knownClassName = recognizer.getClassName();

                    if (packageName.equals(knownPackageName)
                            && className.equals(knownClassName)) {
                        knownRecognizer = recognizer;
                        break Search;
                    }
                }
            }

            if (knownRecognizer != null) {
                Logger.log("RecognitionService: Using known recognizer %s", knownRecognizer
                    .flattenToShortString());
            } else {
                Logger.log("RecognitionService: Using system recognizer setting");
            }

            // The binder is created only when some recognition service resolved; otherwise it
            // stays null.
            binder = new RecognitionBinder(this);
        }
	}

	@Override public void onConfigurationChanged(Configuration conf) {
		LocaleHelper.applyLocale(this);
	}

    /**
     * The recognizer is created only on the first bind; a null binder is returned as it is.
     */
    @Override public IBinder onBind(Intent intent) {
        if ((bindCount == 0) && (binder != null)) {
            binder.createRecognizer();
        }

        bindCount++;

        return binder;
    }

    @Override public boolean onUnbind(Intent intent) {
        bindCount--;

        if ((bindCount == 0) && (binder != null)) {
            binder.destroyRecognizer();
        }

        // Returning false means onRebind is not called, so later binds arrive through onBind
        // again.
        return false;
    }

    /**
     * Counts consecutive null results across sessions; the binder resets it on a real result and
     * on stop().
     */
    static int emptyResultCount;

    /**
     * Names a SpeechRecognizer error code for the logs; any code not listed maps to UNKNOWN_ERROR.
     */
    static String getErrorName(int errorType) {
        switch (errorType) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "ERROR_AUDIO";

            case SpeechRecognizer.ERROR_CLIENT:
                return "ERROR_CLIENT";

            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "ERROR_INSUFFICIENT_PERMISSIONS";

            case SpeechRecognizer.ERROR_NETWORK:
                return "ERROR_NETWORK";

            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "ERROR_NETWORK_TIMEOUT";

            case SpeechRecognizer.ERROR_NO_MATCH:
                return "ERROR_NO_MATCH";

            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "ERROR_RECOGNIZER_BUSY";

            case SpeechRecognizer.ERROR_SERVER:
                return "ERROR_SERVER";

            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "ERROR_SPEECH_TIMEOUT";

            default:
                return "UNKNOWN_ERROR";
        }
    }
}
