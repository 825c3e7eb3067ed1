/*
 * Drives the recorder and player through Robolectric's fake clock, fake media player and main
 * looper. Each listener callback is logged as a word in one shared string, so a test can check the
 * exact order of events. The recorder keeps its last result in getters that are read after stop,
 * and a prepare finishes only once the main looper is idled.
 */
package com.zalvazo.childrenwatch.audio.record;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.zalvazo.childrenwatch.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

@RunWith(AppTestRunner.class)
public class HandleAudioPlayerRecorderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final StringBuilder events = new StringBuilder();
    /**
     * Volume updates are left out of the log, so the expected strings depend only on the record,
     * prepare, play, end and error callbacks.
     */
    private final InterfaceAudioEvents listener = new InterfaceAudioEvents() {
        public void audioRecordStarted() { events.append("rec "); }
        public void audioRecordDone(String f) { events.append("done "); }
        public void audioPrepareStarted() { events.append("prep "); }
        public void audioPrepareStoped() { events.append("prepped "); }
        public void updateMicVolume(int v) { }
        public void error(int e) { events.append("error "); }
        public void audioPlayeStarted() { events.append("play "); }
        public void audioPlayeDone() { events.append("end "); }
    };

    @Test
    public void recordingsOfOneSecondOrLessAreDropped() {
        HandleAudioPlayerRecorder r = new HandleAudioPlayerRecorder(ctx, listener);
        r.startAudioRecording(0, 2);
        // After 3200 ms the getter returns 3, a count of whole elapsed seconds rounded down rather
        // than a clock time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(3200));
        assertEquals(3, r.getCurrentRecoreStartTime());
        r.stopAudioRecording();
        assertEquals(3, r.getRecordTime());
        assertEquals(2, r.getParam());
        assertNotNull(r.getFileName());
        r.startAudioRecording(0L);
        // Exactly one second is still too short: the file name goes back to null and no done event
        // follows the second rec.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        r.stopAudioRecording();
        assertNull(r.getFileName());
        assertEquals("rec done rec ", events.toString());
    }

    @Test
    public void remoteClipReportsPrepareThenPlayAndStopEndsIt() {
        // Registers a 5000 ms clip with no preparation delay for this URL; missing.amr gets no
        // such entry, and that is what produces the final error event.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://h/a.amr"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        HandleAudioPlayerRecorder r = new HandleAudioPlayerRecorder(ctx, null);
        r.startAudioPlayingPrepare(false, "http://h/a.amr", listener);
        assertTrue(r.isPreparing());
        // Preparing stays true until the prepare completion runs on the main looper; after idling,
        // playback has started.
        ShadowLooper.idleMainLooper();
        assertTrue(r.isPlaying());
        r.stopPlay();
        assertFalse(r.isPlaying());
        assertEquals("http://h/a.amr", r.getPreUrl());
        r.startAudioPlaying("missing.amr", listener);
        assertEquals("prep prepped play end error ", events.toString());
    }

    @Test
    public void micLevelIsTenDecibelsAStep() {
        // The expected values fit 20·log10 of the amplitude, divided by ten and rounded down: 316
        // is about 49.99 dB, giving 4, and 32767 is about 90.3 dB, giving 9.
        assertEquals(0, HandleAudioPlayerRecorder.level(0));
        assertEquals(4, HandleAudioPlayerRecorder.level(316));
        assertEquals(9, HandleAudioPlayerRecorder.level(32767));
    }
}
