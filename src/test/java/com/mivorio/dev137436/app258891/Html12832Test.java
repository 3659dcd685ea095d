/*
 * Robolectric tests for the Html12832 web activity. Each test reaches it through the second entry
 * of MainActivity's list, then drives the WebView's shadowed client and chrome client directly.
 * The tests cover the start page and page extra, routing of app-scheme links to other activities,
 * reload progress in the toolbar, back navigation and restored history, and the location
 * permission prompt. The shared fields are reset by open() and prompt() and then read by the
 * assertions.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Html12832Test {
    private static final String START = "file:///android_asset/Html12832/index.html";
    private static final String PAGE = "https://example.com/a";
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};
    private ActivityController<Html12832> controller;
    private Html12832 web;
    private WebView view;
    private WebViewClient client;
    /**
     * Answer given to the geolocation callback; prompt() resets it to null, so a null afterwards
     * means no answer has been given yet.
     */
    private Boolean allowed;

    private Intent launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking list position 1 must start Html12832; the started intent is returned so tests
        // can add extras to it.
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Html12832.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Html12832.class, intent).setup();
        web = controller.get();
        view = web.findViewById(R.id.webView1);
        client = shadowOf(view).getWebViewClient();
    }

    /**
     * The shadow WebView keeps history only through explicit pushes, so the start page is pushed
     * before the link and the new page after it, giving back navigation two entries.
     */
    private void visitPage() {
        shadowOf(view).pushEntryToHistory(loaded());
        client.shouldOverrideUrlLoading(view, PAGE);
        shadowOf(view).pushEntryToHistory(loaded());
    }

    private String loaded() {
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void opensOnItsStartPageOrTheGivenPage() {
        Intent intent = launch();
        open(intent);
        assertEquals(START, loaded());
        assertEquals("Web", web.getTitle());
        // The page extra is a path inside the activity's asset folder, appended to the folder's
        // base.
        open(intent.putExtra("com.mivorio.dev137436.app258891.NAVIGATION_PAGE", "/more/page.html"));
        assertEquals("file:///android_asset/Html12832/more/page.html", loaded());
    }

    @Test
    public void appLinksGoToTheirApps() {
        open(launch());
        for (String url : new String[] {"tel:5551234", "mailto:a@example.com", "geo:0,0?q=park",
                "market://details?id=x.y", "vnd.youtube:abc"}) {
            // Each app scheme is handed to another activity: a dial intent for tel, and a view
            // intent carrying the unchanged URL for the rest.
            assertTrue(client.shouldOverrideUrlLoading(view, url));
            Intent started = shadowOf(web).getNextStartedActivity();
            assertEquals(url.startsWith("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // An intent URI is parsed into its own scheme, data, package and browsable category rather
        // than opened as written.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent://scan/#Intent;scheme=zxing;package=x.y;end"));
        Intent started = shadowOf(web).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertEquals("x.y", started.getPackage());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        // None of these links load in the view itself.
        assertEquals(START, loaded());
    }

    @Test
    public void withoutAppsTelSaysSoAndOtherAppLinksLoadInTheView() {
        open(launch());
        // With activity checking on, starting an activity that nothing resolves fails, which is
        // the no-app case.
        shadowOf(web.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:5551234"));
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        assertEquals(START, loaded());
        // Without an app to open it, a geo link falls back to loading in the view.
        assertTrue(client.shouldOverrideUrlLoading(view, "geo:0,0?q=park"));
        assertEquals("geo:0,0?q=park", loaded());
    }

    @Test
    public void otherLinksLoadInTheViewAndBlankReloadsTheLast() {
        open(launch());
        assertTrue(client.shouldOverrideUrlLoading(view, PAGE));
        assertEquals(PAGE, loaded());
        // about:blank reloads the last real page rather than loading a blank one.
        assertTrue(client.shouldOverrideUrlLoading(view, "about:blank"));
        assertEquals(PAGE, loaded());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileLoading() {
        open(launch());
        MenuItem refresh = ((Toolbar) web.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(web.onOptionsItemSelected(refresh));
        assertEquals(1, shadowOf(view).getReloadInvocations());
        client.onPageStarted(view, START, null);
        // The refresh item's action view stays expanded from page start to page finish, and works
        // as the loading indicator.
        assertTrue(refresh.isActionViewExpanded());
        client.onPageFinished(view, START);
        assertFalse(refresh.isActionViewExpanded());

        client.onPageStarted(view, START, null);
        // A menu rebuilt mid-load gets a new item, which must still come up expanded.
        web.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem rebuilt = ((Toolbar) web.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertTrue(rebuilt != refresh && rebuilt.isActionViewExpanded());
    }

    @Test
    public void backWalksThePageHistoryBeforeLeaving() {
        open(launch());
        visitPage();
        pressBack();
        assertEquals(START, view.getUrl());
        assertFalse(web.isFinishing());
        // With no history left, back finishes the activity.
        pressBack();
        assertTrue(web.isFinishing());
    }

    private void pressBack() {
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageHistorySurvivesARestart() {
        open(launch());
        visitPage();
        // Recreating the activity must restore both the current page and its back history.
        WebView restarted = controller.recreate().get().findViewById(R.id.webView1);
        assertEquals(PAGE, restarted.getUrl());
        assertTrue(restarted.canGoBack());
    }

    private void prompt() {
        allowed = null;
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://example.com",
                (origin, allow, retain) -> allowed = allow);
    }

    private void enableLocation() throws Exception {
        java.lang.reflect.Field enabled = Html12832.class.getDeclaredField("geolocationEnabled");
        enabled.setAccessible(true);
        enabled.set(web, true);
    }

    @Test
    public void locationPromptFollowsThePermission() throws Exception {
        open(launch());
        prompt();
        // While location is off, the prompt is refused at once.
        assertEquals(false, allowed);
        enableLocation();
        prompt();
        // Once location is on but not granted, no answer is given until the permission request
        // with code 1 returns.
        assertNull(allowed);
        assertEquals(1, shadowOf(web).getLastRequestedPermission().requestCode);
        web.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(false, allowed);
        shadowOf(web.getApplication()).grantPermissions(LOCATION);
        // When the permission is already granted, the prompt is allowed at once.
        prompt();
        assertEquals(true, allowed);
    }

    @Test
    public void locationPromptExplainsBeforeAsking() throws Exception {
        open(launch());
        enableLocation();
        // When a rationale should be shown, a dialog comes before the permission request.
        shadowOf(web.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION[0], true);
        prompt();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This page wants to use your location.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getLastRequestedPermission().requestCode);
        web.onRequestPermissionsResult(1, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, allowed);

        prompt();
        // The permission was never granted in the app's shadow, so the rationale shows again, and
        // declining it refuses the prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, allowed);
    }
}
