/*
 * Drives MainActivity under Robolectric by clicking its views, menu items, dialogs and the back
 * key, then checks the created MediaPlayers, the music stream volume and the shown views. Every
 * player the app creates is collected in creation order by a listener set in startApp, so last()
 * always means the newest one. Time only moves when assertTime idles the main looper, and the
 * seconds add up within a test, so each expected clock text counts from the moment play was
 * pressed.
 */
package com.brinerex.relaxingpianomusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Web store page: the share text must end with it, and rating falls back to it when the market
     * link cannot be opened.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.brinerex.relaxingpianomusic";

    /**
     * Filled by the create listener; index 0 is the first player of the test and last() the
     * newest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Threads alive before the activity was built, so the exit test can tell which threads the app
     * started.
     */
    private Set<Thread> threadsBefore;
    /**
     * Kept so the exit test can take the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AudioManager audio;

    @Before
    public void startApp() {
        // The host's media: every track resolves to a sound longer than any timer, as Robolectric
        // loops a shorter one without end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000_000, 0));
        // Set before setup so that players created during launch are recorded too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Taken before buildActivity so none of the activity's threads are in the set.
        threadsBefore = Thread.getAllStackTraces().keySet();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Test
    public void launchShowsTitleVolumeAndPlay() {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals("Relaxing Music", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Launch sets the stream to 5, and the same value comes back after the timed fade ends.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, seekBar.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), seekBar.getMax());
        assertShowsPlay(true);
    }

    @Test
    public void playLoopsTrackOneAndCountsDownThirtyMinutes() {
        click(R.id.bt_play);
        assertPlaying(R.raw.som1, R.mipmap.i1);
        assertTrue(last().isLooping());
        assertShowsPlay(false);
        // Thirty minutes ticking once a second: two seconds after play the clock shows 30:00 minus
        // 2 s.
        assertTime(2, "00:29:58");
    }

    @Test
    public void stopStopsSoundAndTimer() {
        click(R.id.bt_play);
        assertTime(1, "00:29:59");
        click(R.id.bt_stop);
        assertReleased(last());
        assertShowsPlay(true);
        // Five more seconds leave 00:29:59, so stop halts the countdown and keeps its last text.
        assertTime(5, "00:29:59");
    }

    /**
     * The first list offers 7 tracks and index 2 plays som3; the second offers 11 durations and
     * index 0 gives ten minutes, so one second later the clock shows 00:09:59.
     */
    @Test
    public void chosenTrackPlaysForChosenTime() {
        click(R.id.bt_play);
        MediaPlayer first = last();
        click(R.id.bt_chooseMusic);
        assertEquals(7, pick(2));
        assertEquals(11, pick(0));
        assertReleased(first);
        assertPlaying(R.raw.som3, R.mipmap.i3);
        assertTime(1, "00:09:59");
    }

    @Test
    public void timeListMatchesTheDurations() {
        for (int i = 0; i < 11; i++) {
            click(R.id.bt_chooseMusic);
            pick(0);
            ListView times = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            // Reads the minutes from the first word of the item's text.
            int minutes = Integer.parseInt(times.getItemAtPosition(i).toString().split(" ")[0]);
            pick(i);
            // The first tick comes a few milliseconds after the start.
            assertTime(0, String.format("%02d:%02d:59", (minutes - 1) / 60, (minutes - 1) % 60));
        }
    }

    /**
     * Previous from track 1 wraps to 7 and next from 7 wraps to 1, while the countdown goes on:
     * 29:58 and then 29:57 one second later.
     */
    @Test
    public void previousAndNextWrapAndKeepTimeLeft() {
        click(R.id.bt_play);
        assertTime(2, "00:29:58");
        // Children 2 and 5 of the main layout are the previous and next buttons.
        clickChild(2); // previous
        assertReleased(players.get(0));
        assertPlaying(R.raw.som7, R.mipmap.i7);
        assertShowsPlay(false);
        assertTime(1, "00:29:57");
        clickChild(5); // next
        assertPlaying(R.raw.som1, R.mipmap.i1);
        clickChild(5);
        assertPlaying(R.raw.som2, R.mipmap.i2);
        clickChild(2);
        assertPlaying(R.raw.som1, R.mipmap.i1);
    }

    @Test
    public void seekBarSetsStreamVolume() {
        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(9);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void endFadesStopsAndResets() {
        click(R.id.bt_play);
        // Five seconds before the end the volume has already dropped from 5 to 4; at one second
        // left it is 0, and at zero the text is cleared.
        assertTime(1795, "00:00:05");
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTime(4, "00:00:01");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTime(1, "");
        assertReleased(last());
        assertShowsPlay(true);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        // A new play starts again from the full thirty minutes.
        click(R.id.bt_play);
        assertTime(1, "00:29:59");
    }

    @Test
    public void menuOpensStorePagesAndShare() {
        shadowOf(activity).clickMenuItem(R.id.rateus);
        assertEquals("market://details?id=com.brinerex.relaxingpianomusic", started().getDataString());

        // From here on, startActivity throws when no activity resolves an intent, so the market
        // link fails and the activity must fall back to the web URL that the added browser entry
        // resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity).clickMenuItem(R.id.rateus);
        assertEquals(STORE, started().getDataString());
        // Turned off again so the later menu intents need no resolvers.
        shadowOf(activity.getApplication()).checkActivities(false);

        shadowOf(activity).clickMenuItem(R.id.shareapp);
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        shadowOf(activity).clickMenuItem(R.id.moreapps);
        assertTrue(started().getDataString().contains("/store/apps/developer?id="));
    }

    @Test
    public void exitAsksFirstAndYesStopsSound() throws InterruptedException {
        click(R.id.bt_play);
        // Back asks for confirmation; the negative answer keeps the activity and the sound going.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        assertTrue(last().isPlaying());
        // The up button opens the same confirmation dialog.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Captured just before confirming, to show the clock is frozen afterwards.
        String shown = ((TextView) activity.findViewById(R.id.txtTime)).getText().toString();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertReleased(last());
        // The timer ends with the app: no countdown and no fade afterwards.
        assertTime(1797, shown);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // So does the ad thread that the activity started.
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread)) {
                thread.join(5000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void clickChild(int index) {
        ((ViewGroup) activity.findViewById(R.id.activity_main)).getChildAt(index).performClick();
    }

    /** Picks an item of the open list dialog and returns how many it listed. */
    private int pick(int index) {
        // The list is read before the click because the click may close the dialog.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, index, index);
        return list.getCount();
    }

    private void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Runs the posted dismissal and the click's handling before checking that the dialog
        // closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private MediaPlayer last() {
        // Throws if no player has been created yet.
        return players.get(players.size() - 1);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void assertPlaying(int track, int background) {
        assertEquals(track, shadowOf(last()).getSourceResId());
        assertTrue(last().isPlaying());
        // The background is matched by the resource it was loaded from, so track and picture must
        // change together.
        assertEquals(background, shadowOf(activity.findViewById(R.id.activity_main).getBackground()).getCreatedFromResId());
    }

    private void assertReleased(MediaPlayer player) {
        // END is the state a player reaches after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private void assertShowsPlay(boolean play) {
        // Play and stop take turns: exactly one is VISIBLE and the other GONE.
        assertEquals(play ? View.VISIBLE : View.GONE, activity.findViewById(R.id.bt_play).getVisibility());
        assertEquals(play ? View.GONE : View.VISIBLE, activity.findViewById(R.id.bt_stop).getVisibility());
    }

    private void assertTime(long seconds, String shown) {
        // Advances the main looper's clock, so 0 only runs what is already due before the text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        assertEquals(shown, ((TextView) activity.findViewById(R.id.txtTime)).getText().toString());
    }
}
