// Stand-in for the Mintegral ad SDK's view helper (the SDK is not served by any registry): finds the view
// whose tree an impression tracker watches: the activity's content view when the view lives in an
// activity, else the root of the view's own tree.
package com.mintegral.msdk.mtgnative.c;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

public final class f {
    private f() {
    }

    public static View a(Context context, View view) {
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                break;
            }
            current = base;
        }
        if (current instanceof Activity) {
            View content = ((Activity) current).findViewById(android.R.id.content);
            if (content != null) {
                return content;
            }
        }
        return view == null ? null : view.getRootView();
    }
}
