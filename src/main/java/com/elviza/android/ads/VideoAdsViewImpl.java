/*
 * Adapts a platform VideoView to AbstractVideoAdsView: the constructor creates the VideoView and
 * registers this object as its completion, error, prepared and click listener. Each of those
 * callbacks is forwarded to a listener field held by the base class. Playback calls pass straight
 * to the VideoView, while mute and unmute change the device's music stream volume rather than the
 * player's own volume. The preview-image methods do nothing, and the bitmap and preview getters
 * return null.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

class VideoAdsViewImpl extends AbstractVideoAdsView implements View.OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener{
    private VideoView videoView;
    // 999 marks that no volume has been saved yet
    private float savedVolume = 999;

    public VideoAdsViewImpl(Context context) {
        super(context);
        videoView = new VideoView(context);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnClickListener(this);
    }

    @Override
    public long getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return videoView.getDuration();
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void mute() {
        try {
            AudioManager audio = (AudioManager) videoView.getContext().getSystemService(Context.AUDIO_SERVICE);
            // On API 23 and later the system mute flag is used, so no level has to be saved; older
            // versions record the current level and then set the stream to 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                savedVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Any failure here is caught and logged, and is not rethrown.
                audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            }
        } catch (Throwable t) {
            ChocolateLogger.e("VideoAdsViewImpl", "mute failed: "+t);
        }
    }

    @Override
    public void onClick(View view) {
        videoViewClickListener.onClick(view);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        videoViewCompletionListener.onCompletion();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // MediaPlayer's what/extra codes are replaced by one generic exception, so the listener
        // cannot see them; returning false lets VideoView fall back to its own error handling.
        return videoViewErrorListener.onError(new Exception("Some Video Exception"));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        videoViewPreparedListener.onPrepared();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void seekTo(long currentPosition) {
        // The long is cast to int, so a position above Integer.MAX_VALUE ms wraps; 2^31 ms becomes
        // a negative position.
        videoView.seekTo((int) currentPosition);
    }

    @Override
    public void setVideoPath(String vidUrl) {
        // Any string is run through Uri.parse, so the value must be a valid URI such as a network
        // or file URI.
        videoView.setVideoURI(Uri.parse(vidUrl));
    }

    @Override
    public void start() {
        videoView.start();
    }

    @Override
    public void stopPlayback() {
        videoView.stopPlayback();
    }

    @Override
    public void unmute() {
        try {
            AudioManager audio = (AudioManager) videoView.getContext().getSystemService(Context.AUDIO_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                // Restores only after an earlier mute on an older version saved a level;
                // savedVolume is not reset afterwards, so each later unmute sets that same level
                // again.
                if (savedVolume != 999)
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, (int)savedVolume, 0);
            }
        } catch (Throwable t) {
            ChocolateLogger.e("VideoAdsViewImpl", "unmute failed: "+t);
        }
    }

    @Override
    public Bitmap getBitmap() {
        // Always null here, so callers must handle a missing bitmap.
        return null;
    }

    @Override
    public ImageView getPreviewImageView() {
        // No preview ImageView exists in this view, so callers get null.
        return null;
    }

    /**
     * Ignored, as are the other setPreviewImage overloads.
     */
    @Override
    public void setPreviewImage(int resid) {

    }

    @Override
    public void setPreviewImage(Bitmap bitmap) {

    }

    @Override
    public void setPreviewImage(Drawable drawable) {

    }

    @Override
    public void setPreviewImage(Uri uri) {

    }
}
