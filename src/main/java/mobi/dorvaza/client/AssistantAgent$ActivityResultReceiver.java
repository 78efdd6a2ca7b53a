package mobi.dorvaza.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

class AssistantAgent$ActivityResultReceiver extends ResultReceiver {

    final AssistantAgent agent;
    private final Bundle requestArgs;
    private final int requestCode;

    public AssistantAgent$ActivityResultReceiver(AssistantAgent agent, Bundle requestArgs, int requestCode) {
        // Results are always delivered on the main thread.
        super(new Handler(Looper.getMainLooper()));
        this.agent = agent;
        this.requestArgs = requestArgs;
        this.requestCode = requestCode;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // resultData is dereferenced without a check, so the sender must always pass a bundle. The
        // result intent is read from EXTRA_INTENT.
        Intent intent = (Intent) resultData.getParcelable(Intent.EXTRA_INTENT);
        this.agent.dispatchResult(requestArgs, requestCode, resultCode, intent);
    }
}
