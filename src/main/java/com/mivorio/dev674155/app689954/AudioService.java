/*
 * Owns at most one MediaPlayer and drives it from the screens' playlist. Play intents and
 * prev/next pick a track in the Playlist, and playCurrent() rebuilds the player and prepares it
 * asynchronously. The player's prepared, completion and error callbacks then move the state on.
 * Every state change goes through setState(), which mirrors the state into the playlist,
 * broadcasts it and restarts the position ticker. All of this runs on the main thread, which keeps
 * mediaPlayer non-null whenever the state is Playing or Paused.
 */
package com.mivorio.dev674155.app689954;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays a screen's playlist with MediaPlayer. The screens bind it (action audio.action.START) to
 * hand it their playlist, command it with the play/pause/stop/prev/next intents, and follow it
 * through the STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev674155.app689954.";
    private static final int POSITION_INTERVAL_MS = 1000;

    /** The track a play intent starts at when it names none: no TRACK_INDEX, or -1. */
    public int startIndex;

    private Playlist playlist;
    private boolean autoStart;
    private int playerType;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer mediaPlayer;
    private AudioItem currentItem;
    private String trackTitle = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Broadcasts the position and reschedules itself only while Playing, so leaving Playing ends
     * the chain.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing) {
                sendBroadcast(broadcast("broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", startIndex);
            // A missing TRACK_INDEX and an index of -1 both fall back to startIndex. play() then
            // ignores any index the playlist rejects.
            play(index < 0 ? startIndex : index);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // A new track starts only when the playlist reports that it moved.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREV";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a screen's playlist; with auto-start on, it starts playing at startIndex. */
    public void setPlaylist(Playlist playlist) {
        // Handing over the same playlist again does nothing and never auto-starts.
        if (this.playlist != playlist) {
            this.playlist = playlist;
            if (playlist != null) {
                // The new playlist starts out with the service's current state instead of whatever
                // it held before.
                playlist.playerState = playerState;
                if (autoStart) {
                    play(startIndex);
                }
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the current track's title, "" when none. */
    public String getTrackTitle() {
        return trackTitle;
    }

    public boolean hasTrack() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source != null && currentItem.source.isLive() && !isStopped();
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // mediaPlayer is non-null here, because Playing and Paused are only ever set after a
        // player exists.
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when no track is prepared or it has none (a live stream). */
    public int getDuration() {
        // MediaPlayer reports -1 when no duration is available. The clamp maps any lower value to
        // -1, so 183000 stays 183000 and -5 becomes -1.
        return hasTrack() ? Math.max(mediaPlayer.getDuration(), -1) : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            mediaPlayer.seekTo(position);
            sendBroadcast(broadcast("broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the playlist's track at index; the paused current track resumes instead. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Resuming needs all three conditions: Paused, the same index, and the same track at that
        // index. Paused at index 2, play(2) resumes, while play(3), or play(2) after the
        // playlist's item there changed, starts over.
        if (isPaused() && index == playlist.getCurrentIndex() && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setState(PlayerState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released before a new one is created, so only one exists at a time.
        release();
        currentItem = playlist.getCurrentItem();
        trackTitle = currentItem.title != null ? currentItem.title : "";
        // The track and text broadcasts go out before preparing, so screens update even if the
        // source then fails.
        sendBroadcast(broadcast("broadcast.TRACK_CHANGED").putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
        sendBroadcast(broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", trackTitle));
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String file = currentItem.url;
                // Folder "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                // "a.mp3".
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    file = playlist.folder + "/" + file;
                }
                // openFd needs the asset stored uncompressed; otherwise it throws an IOException,
                // which ends in fail().
                AssetFileDescriptor fd = getAssets().openFd(file);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // Closing the descriptor right after setDataSource is allowed, because MediaPlayer
                // does not need the caller's descriptor afterwards.
                fd.close();
            } else {
                mediaPlayer.setDataSource(currentItem.url);
            }
            // Preparing is broadcast before prepareAsync, so it always comes before the Playing
            // that onPrepared sets.
            setState(PlayerState.Preparing);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.toString());
        }
    }

    private void pause() {
        // Only a Playing track pauses. A pause during Preparing is ignored, and onPrepared will
        // still start playback.
        if (isPlaying()) {
            mediaPlayer.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void fail(String reason) {
        release();
        setState(PlayerState.Stopped);
        sendBroadcast(broadcast("broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, trackTitle, reason)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlayerState.Playing);
    }

    /** A finished track moves on by the playlist's repeat rules; at the end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or when the playlist says not to advance, playback stops and the
        // player is released.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // The state travels as its enum name, together with the player type and current item, so
        // receivers need not query the service.
        sendBroadcast(broadcast("broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType).putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem));
        // Removing any pending tick before running one at once keeps a single ticker chain. For a
        // state other than Playing, this simply ends the chain.
        handler.removeCallbacks(positionUpdater);
        positionUpdater.run();
    }

    private Intent broadcast(String action) {
        // setPackage keeps these broadcasts inside this app. Every category on an intent must
        // appear in the receiver's filter, so receivers have to declare the default category.
        return new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }
}
