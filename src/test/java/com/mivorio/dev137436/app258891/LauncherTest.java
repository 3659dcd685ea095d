/*
 * Checks the app's entry points and two pieces of the interstitial ad helper. The launcher tests
 * resolve the package's launch intent, confirm it opens MainActivity with a two-row section list,
 * and check that tapping a row starts that section's activity, which up or back then finishes. The
 * ad tests subclass InterstitialHelperBase with a logging stub and compare the order of "ad",
 * "action" and callback events for each AdState run mode. The last test drives the static audio
 * receiver with state broadcasts and checks which paused item it keeps for resuming after an ad.
 */
package com.mivorio.dev137436.app258891;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * Every helper and test uses this one application, and the first test asserts it is the app's
     * own MivorioApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Starts MainActivity the way the home screen would, from the package manager's launch intent,
     * so a change of launcher activity fails here. setup() takes the activity through create,
     * start and resume.
     */
    private MainActivity launcher() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Taps the list row at the position and reads the intent the launcher started from its shadow.
     * The target class must be the package name plus the section, e.g. position 0 with
     * "Podcast4900" expects "<package>.Podcast4900". That class is then loaded by name, built from
     * the same intent, and must show its window.
     */
    private Activity open(MainActivity launcher, int position, String section) throws Exception {
        ListView list = launcher.findViewById(android.R.id.list);
        // The row's id argument is passed as the position itself.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(app.getPackageName() + "." + section, intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        assertTrue(activity.getWindow().getDecorView().isShown());
        return activity;
    }

    @Test
    public void appStartsOnLauncherListingSections() throws Exception {
        assertTrue(app instanceof MivorioApplication);
        assertTrue(NetworkUtil.isConnected());
        ListView list = launcher().findViewById(android.R.id.list);
        // Lays out the adapter's rows so there are child views to count and read.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Podcast", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Web", ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void tappingSectionsOpensThemAndUpOrBackReturns() throws Exception {
        MainActivity launcher = launcher();
        Activity podcast = open(launcher, 0, "Podcast4900");
        assertEquals("Podcast", podcast.getTitle().toString());
        // The home item is the action bar's up button, and the test expects it to finish the
        // section.
        shadowOf(podcast).clickMenuItem(android.R.id.home);
        assertTrue(podcast.isFinishing());
        Activity web = open(launcher, 1, "Html12832");
        web.onBackPressed();
        assertTrue(web.isFinishing());
        // Finishing a section must leave the launcher running underneath it.
        assertFalse(launcher.isFinishing());
    }

    /**
     * Stub whose readiness and ad availability are always true, so only the run mode and the
     * result of showAd shape the outcome. Each showAd call logs "ad" and returns `shows`.
     */
    static class Ad extends InterstitialHelperBase {
        final int type;
        final boolean shows;
        final List<String> log = new ArrayList<>();

        Ad(int type, boolean shows) {
            this.type = type;
            this.shows = shows;
        }

        @Override protected boolean isReady() { return true; }
        @Override protected int getAdType() { return type; }
        @Override protected boolean isAdAvailable(Activity activity) { return true; }
        @Override protected boolean showAd(Activity activity) {
            log.add("ad");
            return shows;
        }
    }

    /**
     * Calls show with a null activity, which the stub never uses, and an action that logs
     * "action". Each event is logged before its callback runs, so the log interleaves events with
     * what they trigger. Any event other than "closed" is sent as a failure.
     */
    private static String order(int type, boolean shows, String... events) {
        Ad ad = new Ad(type, shows);
        ad.show(null, () -> ad.log.add("action"));
        for (String event : events) {
            ad.log.add(event);
            if (event.equals("closed")) ad.onAdClosed(); else ad.onAdFailed();
        }
        return String.join(",", ad.log);
    }

    @Test
    public void interstitialRunsActionOnceAtItsAdTypesTurn() {
        // RUN_ON_CLOSE with "failed","closed","closed" yields "ad,failed,closed,action,closed":
        // the failure runs nothing, the first close runs the action, and the second close does not
        // run it again. With showAd returning false, the RUN_ON_CLOSE action runs straight after
        // "ad", so the later failure adds nothing.
        assertEquals("action,ad,closed", order(AdState.RUN_BEFORE_SHOW, true, "closed"));
        assertEquals("action,ad", order(AdState.RUN_BEFORE_SHOW, false));
        assertEquals("ad,action,closed", order(AdState.RUN_AFTER_SHOW, true, "closed"));
        assertEquals("ad,failed,closed,action,closed", order(AdState.RUN_ON_CLOSE, true, "failed", "closed", "closed"));
        assertEquals("ad,failed,action,closed", order(AdState.RUN_ON_CLOSE_OR_FAIL, true, "failed", "closed"));
        assertEquals("ad,closed,action", order(AdState.RUN_ON_CLOSE_OR_FAIL, true, "closed"));
        assertEquals("ad,action,failed", order(AdState.RUN_ON_CLOSE, false, "failed"));
    }

    /**
     * Sends the STATE_CHANGED broadcast with a state and item, then runs the main looper so the
     * registered receiver handles it before the caller asserts.
     */
    private void broadcastState(String state, AudioItem item) {
        app.sendBroadcast(new Intent("com.mivorio.dev137436.app258891.broadcast.STATE_CHANGED")
                .putExtra("com.mivorio.dev137436.app258891.extra.STATE", state)
                .putExtra("com.mivorio.dev137436.app258891.extra.CURRENT_ITEM", item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioReceiverRecordsPausedItemOnceAfterAd() {
        // The resume fields are static and carry over between tests, so the receiver is
        // re-registered and the fields cleared first.
        InterstitialHelperBase.unregisterAudioReceiver(app);
        InterstitialHelperBase.registerAudioReceiver(app);
        InterstitialHelperBase.resumeItem = null;
        InterstitialHelperBase.resumeAfterAd = false;
        // A pause is not recorded while resumeAfterAd is false.
        broadcastState("Paused", new AudioItem("http://a/0.mp3", "0", "", "audio"));
        assertNull(InterstitialHelperBase.resumeItem);
        InterstitialHelperBase.resumeAfterAd = true;
        // With the flag set, a "Playing" state is still not recorded.
        broadcastState("Playing", new AudioItem("http://a/1.mp3", "1", "", "audio"));
        assertNull(InterstitialHelperBase.resumeItem);
        // Only the first pause after the flag is set is kept, and it clears the flag, so item 3's
        // pause is ignored and item 2 remains.
        broadcastState("Paused", new AudioItem("http://a/2.mp3", "2", "", "audio"));
        broadcastState("Paused", new AudioItem("http://a/3.mp3", "3", "", "audio"));
        assertEquals("http://a/2.mp3", InterstitialHelperBase.resumeItem.uri);
        assertFalse(InterstitialHelperBase.resumeAfterAd);
        InterstitialHelperBase.unregisterAudioReceiver(app);
    }
}
