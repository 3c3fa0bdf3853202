/*
 * Runs SoundPlayer against Robolectric's shadow media players, which AppHost.mediaPlayers lists in
 * the order they were created. The tests check a per-sound cap on plays at once, which a
 * completion frees, and unloading. They also check a missing asset, data no player can prepare,
 * and the device's default notification sound.
 */
package com.galdevik.library;

import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;

import com.galdevik.base.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    private List<ShadowMediaPlayer> players;

    @Before
    public void setUp() {
        players = AppHost.mediaPlayers();
    }

    @Test
    public void playsUpToTheCapAgainAfterACompletionAndNotOnceUnloaded() {
        // With a cap of 2, two plays start players 0 and 1 and the third is refused; once player 0
        // completes, a fourth play starts player 2.
        SoundPlayer sound = new SoundPlayer(RuntimeEnvironment.getApplication(), 2);
        assertTrue(sound.load("BLE", "ble_sound.mp3"));

        assertTrue(sound.play("BLE"));
        assertTrue(sound.play("BLE"));
        assertFalse(sound.play("BLE"));
        players.get(0).invokeCompletionListener();
        assertTrue(sound.play("BLE"));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(2).getState());

        players.get(1).invokeCompletionListener();
        // After player 1 completes, unload succeeds once; from then on, play and a second unload
        // both return false.
        assertTrue(sound.unload("BLE"));
        assertFalse(sound.play("BLE"));
        assertFalse(sound.unload("BLE"));
    }

    @Test
    public void aMissingAssetDoesNotLoadAndUnplayableDataDoesNotPlay() {
        SoundPlayer sound = new SoundPlayer(RuntimeEnvironment.getApplication());
        // A missing asset fails to load, so play under the same name fails too.
        assertFalse(sound.load("none.mp3"));
        assertFalse(sound.play("none.mp3"));
        // as a device does, a player refuses stop() before it has its data
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        // No source has media info, so players cannot prepare the data: load still returns true
        // but play returns false.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        assertTrue(sound.load("ble_sound.mp3"));
        assertFalse(sound.play("ble_sound.mp3"));
    }

    @Test
    public void theDevicesDefaultSoundPlays() {
        // the device's ring volume is up, or a ringtone stays silent
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        new SoundPlayer(RuntimeEnvironment.getApplication()).play(RingtoneManager.TYPE_NOTIFICATION);
        // Playing the notification type creates exactly one player and leaves it started.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
