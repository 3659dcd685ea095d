package com.mivorio.dev137436.app258891;

import android.content.Intent;

/**
 * A screen that opens the app's sections, R.array.activity_000_classes.
 */
public abstract class DashboardActivity extends MivorioActivity {

    /** Opens the section at index, after the interstitial has had its turn. */
    protected void openSection(int index) {
        String className = getResources().getStringArray(R.array.activity_000_classes)[index];
        final Intent intent = new Intent().setClassName(this, getPackageName() + "." + className);
        new InterstitialHelper().show(this, new Runnable() {
            @Override
            public void run() {
                startActivity(intent);
            }
        });
    }
}
