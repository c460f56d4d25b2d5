/*
 * Declares what a video ad player must do: report its position, duration and playing state, play,
 * pause, seek, stop and mute, take a video path, give a frame as a Bitmap, and show a preview
 * image from a resource id, Bitmap, Drawable or Uri. Subclasses supply every operation. The base
 * class keeps no state but its four listener fields.
 */
package com.elviza.android.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

/**
 * A video ad player. The package sets the four listeners before playback; the player calls them.
 */
abstract class AbstractVideoAdsView {

    interface VideoViewCompletionListener {
        void onCompletion();
    }

    interface VideoViewErrorListener {
        /** Returns whether the error was handled. */
        boolean onError(Exception exception);
    }

    interface VideoViewPreparedListener {
        void onPrepared();
    }

    /**
     * These are package-private with no setters, so code in this package assigns them directly.
     * Each one stays null until it is assigned.
     */
    View.OnClickListener videoViewClickListener;
    VideoViewCompletionListener videoViewCompletionListener;
    VideoViewErrorListener videoViewErrorListener;
    VideoViewPreparedListener videoViewPreparedListener;

    AbstractVideoAdsView(Context context) {
    }

    public abstract long getCurrentPosition();

    public abstract long getDuration();

    public abstract View getView();

    public abstract boolean isPlaying();

    public abstract void mute();

    public abstract void unmute();

    public abstract void pause();

    public abstract void seekTo(long currentPosition);

    public abstract void setVideoPath(String vidUrl);

    public abstract void start();

    public abstract void stopPlayback();

    public abstract Bitmap getBitmap();

    public abstract ImageView getPreviewImageView();

    public abstract void setPreviewImage(int resid);

    public abstract void setPreviewImage(Bitmap bitmap);

    public abstract void setPreviewImage(Drawable drawable);

    public abstract void setPreviewImage(Uri uri);
}
