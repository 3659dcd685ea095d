// Stand-in for the support library's TintTypedArray: the reads this app makes, handed on to the
// framework's TypedArray.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class TintTypedArray {
    private final TypedArray array;

    private TintTypedArray(TypedArray array) {
        this.array = array;
    }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs,
            int defStyleAttr, int defStyleRes) {
        return new TintTypedArray(context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    public int getResourceId(int index, int defValue) {
        return array.getResourceId(index, defValue);
    }

    public ColorStateList getColorStateList(int index) {
        // The support library resolves color resources through AppCompatResources here, while this
        // stub reads the framework TypedArray directly.
        return array.getColorStateList(index);
    }

    public void recycle() {
        array.recycle();
    }
}
