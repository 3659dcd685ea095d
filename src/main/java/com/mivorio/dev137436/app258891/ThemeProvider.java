package com.mivorio.dev137436.app258891;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values from the current theme.
 */
final class ThemeProvider {
    private ThemeProvider() {
    }

    /** The resource that a theme attribute points to, or 0 when the theme does not set it. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The primary text colour that the given theme overlay gives. */
    static TypedValue resolveValue(Context context, int themeResId) {
        TypedValue value = new TypedValue();
        new ContextThemeWrapper(context, themeResId).getTheme()
                .resolveAttribute(android.R.attr.textColorPrimary, value, true);
        return value;
    }

    /** The colour a value holds; -1 (white) when it holds none. */
    static int toColor(TypedValue value) {
        boolean isColor = value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
        return isColor ? value.data : -1;
    }
}
