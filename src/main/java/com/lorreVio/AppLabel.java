package com.lorreVio;

import android.content.Context;

/**
 * The application label, which the share text falls back to.
 */
public final class AppLabel {

    private AppLabel() {
    }

    /** The resource id of the application label, 0 when the label is not a resource. */
    public static int getLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int labelResId) {
        return labelResId != 0 ? context.getString(labelResId)
                : context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
