// Stand-in for the support library's resource helper: b.a gives a color state list resource.
package android.support.v7.c.a;

import android.content.Context;
import android.content.res.ColorStateList;

public final class b {
    public static ColorStateList a(Context context, int resId) {
        return context.getColorStateList(resId);
    }
}
