/*
 * Checks that VideoAdsViewImpl wraps a VideoView. It hands the path and start to that view and
 * forwards the view's prepared, completion, error and click events to its four listener fields. It
 * also checks that mute and unmute switch the system music stream through AudioManager.
 */
package com.elviza.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdsViewImplTest {

    @Test
    public void playsThePathAndForwardsEachCallback() {
        VideoAdsViewImpl player = new VideoAdsViewImpl(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        player.videoViewClickListener = view -> calls.add("click");
        player.videoViewCompletionListener = () -> calls.add("completion");
        player.videoViewErrorListener = exception -> calls.add("error");
        player.videoViewPreparedListener = () -> calls.add("prepared");

        player.setVideoPath("https://example.com/ad.mp4");
        player.start();
        // getView() must return the VideoView itself for this cast and the shadow lookup to work.
        ShadowVideoView video = shadowOf((VideoView) player.getView());
        assertEquals("https://example.com/ad.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // Robolectric plays no media, so the listeners the player registered on the VideoView are
        // fired by hand. The media player argument is null.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        // Returning true from onError marks the error as handled. Under the Android contract, a
        // false return would also trigger the completion listener.
        assertTrue(video.getOnErrorListener().onError(null, 1, 0));
        player.getView().performClick();
        // Each event must reach its own listener exactly once, in the order it was fired.
        assertEquals(List.of("prepared", "completion", "error", "click"), calls);
    }

    @Test
    public void muteAndUnmuteSwitchTheMusicStream() {
        VideoAdsViewImpl player = new VideoAdsViewImpl(RuntimeEnvironment.getApplication());
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        player.mute();
        // The mute is checked on the system AudioManager, so it affects the whole music stream and
        // not only this player.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        player.unmute();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }
}
