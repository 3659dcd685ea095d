package com.mivorio.dev137436.app258891;

import android.content.Context;

import java.util.Arrays;

/**
 * The launcher's sections: R.array.activity_000_classes names them and R.array.activity_000_titles
 * labels them, index for index.
 */
final class ActivityLabels {
    private ActivityLabels() {
    }

    /** The label of the section at index, or "" when there is none. */
    static String getLabel(Context context, int index) {
        String[] labels = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < labels.length) ? labels[index] : "";
    }

    /** The index of this screen's class among the sections, or -1 when it is not one. */
    static int getSectionId(Context context) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(classNames).indexOf(context.getClass().getSimpleName());
    }
}
