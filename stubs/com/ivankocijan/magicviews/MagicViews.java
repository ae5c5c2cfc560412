// Stand-in for the MagicViews font library (not served by any registry): it only keeps the font folder
// path; no fonts are shipped, so views keep their default typeface.
package com.ivankocijan.magicviews;

import android.content.Context;

public final class MagicViews {
    private static String fontFolderPath;

    private MagicViews() {
    }

    public static void setFontFolderPath(Context context, String path) {
        fontFolderPath = path;
    }
}
