// Stand-in for the push service's manager (com.tencent.android.tpush): there is no push server;
// a notification click is the custom-content JSON in the String extra "custom_content" of the
// Intent that started the activity.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class XGPushManager {
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    public static void registerPush(Context context) {
    }

    /** The click that started the activity, reported once (the extra is then removed); null if none. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        String content = intent == null ? null : intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        if (content == null) return null;
        intent.removeExtra(EXTRA_CUSTOM_CONTENT);
        return new XGPushClickedResult(content);
    }

    public static void onActivityStoped(Activity activity) {
    }
}
