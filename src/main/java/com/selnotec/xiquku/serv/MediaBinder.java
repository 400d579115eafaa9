package com.selnotec.xiquku.serv;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MediaBinder extends Binder implements PlayerController {

    private final WeakReference<MediaService> service; 

    public MediaBinder(MediaService service) {
        this.service = new WeakReference<MediaService>(service);
    }

    @Override
    public String getArtistName() {
        return service.get().getArtistName();
    }

    @Override
    public int getQueueIndex() {
        return service.get().getQueueIndex();
    }

    @Override
    public void moveQueueItem(int from, int to) {
        service.get().moveQueueItem(from, to);
    }

    @Override
    public boolean isPrepared() {
        return service.get().isPrepared();
    }

    @Override
    public void seekTo(long percent) {
        service.get().seekTo(percent);
    }

    @Override
    public String getAlbumName() {
        return service.get().getAlbumName();
    }

    @Override
    public MusicTrack getCurrentTrack() {
        return service.get().getCurrentTrack();
    }

    @Override
    public long getProgressOf(long percentage) {
        return service.get().getProgressOf(percentage);
    }

    @Override
    public void setProgress(int percentage) {
        service.get().setProgress(percentage);
    }

    @Override
    public void setAutoplay(boolean play) {
        service.get().setAutoplay(play);
    }

    @Override
    public Map getTrackMap() {
        return service.get().getTrackMap();
    }

    @Override
    public void updateQueue(Map map, long[] playlistIds) {
        try {
            service.get().updateQueue((HashMap) map, playlistIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPlaylistId(long playlistId) {
        service.get().setPlaylistId(playlistId);
    }

    @Override
    public boolean isTrackInQueue(long trackId, int pos) {
        return service.get().isTrackInQueue(trackId, pos);
    }

    @Override
    public long getCurrentPosition() {
        return service.get().getCurrentPosition();
    }

    @Override
    public int getPlaylistSize() {
        return service.get().getPlaylistSize();
    }

    @Override
    public int getQueueSize() {
        return service.get().getQueueSize();
    }

    @Override
    public String getCoverUrl() {
        return service.get().getCoverUrl();
    }

    @Override
    public long getPlaybackDuration() {
        return service.get().getPlaybackDuration();
    }

    @Override
    public void setPosition(long whereto) {
        service.get().setPosition(whereto);
    }

    @Override
    public long getTotalDuration() {
        return service.get().getTotalDuration();
    }

    @Override
    public long getElapsedTime() {
        return service.get().getElapsedTime();
    }

    @Override
    public String getCoverPath() {
        return service.get().getCoverPath();
    }

    @Override
    public MusicTrack getTrackAt(int pos) {
        return service.get().getTrackAt(pos);
    }

    @Override
    public String getCurrentAlbum() {
        return service.get().getCurrentAlbum();
    }

    @Override
    public int getSessionCount() {
        return service.get().getSessionCount();
    }

    @Override
    public void exit() {
        service.get().exit();
    }

    @Override
    public long getLastPlayedTime() {
        return service.get().getLastPlayedTime();
    }

    @Override
    public int getAudioSessionId() {
        return service.get().getAudioSessionId();
    }

    @Override
    public String getPath() {
        return service.get().getPath();
    }

    @Override
    public long[] getQueue() {
        return service.get().getQueue();
    }

    @Override
    public int getRepeatMode() {
        return service.get().getRepeatMode();
    }

    @Override
    public int getShuffleMode() {
        return service.get().getShuffleMode();
    }

    @Override
    public void setMuted(boolean on) {
        service.get().setMuted(on);
    }

    @Override
    public boolean isPlaying() {
        return service.get().isPlaying();
    }

    @Override
    public long getTrackDurationAt(int position) {
        return service.get().getTrackDurationAt(position);
    }

    @Override
    public void release() {
        service.get().release();
    }

    @Override
    public void prepare() {
        service.get().prepare();
    }

    @Override
    public boolean isCompleted() {
        return service.get().isCompleted();
    }

    @Override
    public int addToQueue(long[] trackIds, Map map, int position) {
        return service.get().addToQueue(trackIds, (HashMap) map, position);
    }

    @Override
    public int findTrackIndex(int position, int trackId) {
        return service.get().findTrackIndex(position, trackId);
    }

    @Override
    public long getRemainingTime() {
        return service.get().getRemainingTime();
    }

    @Override
    public void next() {
        service.get().gotoNext(true);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            super.onTransact(code, data, reply, flags);
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void pause() {
        service.get().pause();
    }

    @Override
    public void play() {
        service.get().play();
    }

    @Override
    public long position() {
        return service.get().position();
    }

    @Override
    public int getTrackIndex(long trackId) {
        return service.get().getTrackIndex(trackId);
    }

    @Override
    public void setRepeatMode(int repeatmode) {
        service.get().setRepeatMode(repeatmode);
    }

    @Override
    public void setShuffleMode(int shufflemode) {
        service.get().setShuffleMode(shufflemode);
    }

    @Override
    public void stop() {
        service.get().stop();
    }

    @Override
    public String getAuthor() {
        return service.get().getAuthor();
    }

    @Override
    public int getVolumeLevel() {
        return service.get().getVolumeLevel();
    }

    @Override
    public void setVolume(int level) {
        service.get().setVolume(level);
    }

    @Override
    public long getTotalTime() {
        return service.get().getTotalTime();
    }

    @Override
    public String getTrackUrl() {
        return service.get().getTrackUrl();
    }

}
