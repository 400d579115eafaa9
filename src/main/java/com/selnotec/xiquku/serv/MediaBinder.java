/*
 * Exposes a MediaService to bound clients through the PlayerController methods, forwarding each
 * call to the service. The service is held through a WeakReference, so the binder does not keep it
 * from being collected. Each method calls get() and relies on the service still being reachable.
 * Several methods map to service methods with other names, such as pause to stopPlayback and exit
 * to onIdle. onTransact wraps the default transaction handling so that errors are logged.
 */
package com.selnotec.xiquku.serv;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MediaBinder extends Binder implements PlayerController {

    /**
     * Set once in the constructor and never replaced.
     */
    private final WeakReference<MediaService> service; 

    public MediaBinder(MediaService service) {
        this.service = new WeakReference<MediaService>(service);
    }

    @Override
    public String getArtistName() {
        return service.get().getArtist();
    }

    @Override
    public int getQueueIndex() {
        return service.get().getQueuePosition();
    }

    @Override
    public void moveQueueItem(int from, int to) {
        service.get().moveTrack(from, to);
    }

    @Override
    public boolean hasTrackInfo() {
        return service.get().hasTrackInfo();
    }

    @Override
    public void seekTo(long position) {
        // Discards the long that the service's seekTo returns; seekToPosition below passes it back
        // instead.
        service.get().seekTo(position);
    }

    @Override
    public String getAlbumName() {
        return service.get().getAlbum();
    }

    @Override
    public MusicTrack getCurrentTrack() {
        return service.get().getCurrentTrack();
    }

    @Override
    public long seekToPosition(long position) {
        return service.get().seekTo(position);
    }

    @Override
    public void playAt(int position) {
        service.get().playAt(position);
    }

    @Override
    public void playPrevious(boolean force) {
        service.get().playPrevious(force);
    }

    @Override
    public Map getTrackMap() {
        // Returns the service's audio bean map as a raw Map.
        return service.get().getAudioBeans();
    }

    @Override
    public void setQueueAndPlay(Map map, long[] trackIds) {
        try {
            // The cast requires a HashMap. A ClassCastException for any other Map type, or any
            // exception from the service, is caught and only logged, so the caller gets no signal
            // of failure.
            service.get().setQueueAndPlay((HashMap) map, trackIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStopPlayDate(long time) {
        service.get().setStopPlayDate(time);
    }

    @Override
    public boolean removeTrackAt(long trackId, int pos) {
        return service.get().removeTrackAt(trackId, pos);
    }

    @Override
    public long getCurrentTrackId() {
        return service.get().getCurrentTrackId();
    }

    @Override
    public int getStopPlayMins() {
        return service.get().getStopPlayMins();
    }

    @Override
    public int getQueueSize() {
        return service.get().getQueueSize();
    }

    @Override
    public String getTrackDuration() {
        return service.get().getTrackDuration();
    }

    @Override
    public long getArtistId() {
        return service.get().getArtistId();
    }

    @Override
    public void seekBy(long amount) {
        service.get().seekBy(amount);
    }

    @Override
    public long getTotalDuration() {
        return service.get().getDuration();
    }

    @Override
    public long getAlbumId() {
        return service.get().getAlbumId();
    }

    @Override
    public String getCoverPath() {
        // The cover path is the service's album art URL.
        return service.get().getAlbumArtUrl();
    }

    @Override
    public MusicTrack getTrackAt(int pos) {
        return service.get().getTrack(pos);
    }

    @Override
    public String getCategory() {
        return service.get().getCategory();
    }

    @Override
    public int getRetryCount() {
        return service.get().getRetryCount();
    }

    @Override
    public void exit() {
        // Exit calls only the service's onIdle; it does not call resetAndStop, which is what stop
        // uses.
        service.get().onIdle();
    }

    @Override
    public long getNextTrackId() {
        return service.get().getNextTrackId();
    }

    @Override
    public int getAudioSessionId() {
        return service.get().getAudioSessionId();
    }

    @Override
    public String getPath() {
        return service.get().getFilePath();
    }

    @Override
    public long[] getQueue() {
        return service.get().getQueue();
    }

    @Override
    public int getRepeatMode() {
        // Repeat mode comes from getRepeatModeValue. Shuffle mode reads the service's play mode,
        // and setShuffleMode writes that same play mode.
        return service.get().getRepeatModeValue();
    }

    @Override
    public int getShuffleMode() {
        return service.get().getPlayMode();
    }

    @Override
    public void setShowAlbumArt(boolean show) {
        service.get().setShowAlbumArt(show);
    }

    @Override
    public boolean isPlaying() {
        return service.get().isPlaying();
    }

    @Override
    public long getTrackIdAt(int position) {
        return service.get().getTrackIdAt(position);
    }

    @Override
    public void cancelStopAlarm() {
        service.get().cancelStopAlarm();
    }

    @Override
    public void broadcastPlaylistChanged() {
        service.get().broadcastPlaylistChanged();
    }

    @Override
    public boolean isLocal() {
        return service.get().isLocal();
    }

    @Override
    public int updateQueue(long[] trackIds, Map map, int type) {
        // Uses the same HashMap cast as setQueueAndPlay but has no catch, so a ClassCastException
        // reaches the caller.
        return service.get().updateQueue(trackIds, (HashMap) map, type);
    }

    @Override
    public int removeRangeAndNotify(int start, int end) {
        return service.get().removeRangeAndNotify(start, end);
    }

    @Override
    public long getPickedNextTrackId() {
        return service.get().getPickedNextTrackId();
    }

    @Override
    public void next() {
        // Always passes true to playNext, whereas playPrevious lets the caller choose the flag.
        service.get().playNext(true);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        try {
            // The default handler's result is ignored and true is always returned.
            // RuntimeExceptions are logged and rethrown, while RemoteException is logged and
            // swallowed.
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
        // Pause maps to the service's stopPlayback, and play maps to resume.
        service.get().stopPlayback();
    }

    @Override
    public void play() {
        service.get().resume();
    }

    @Override
    public long position() {
        return service.get().getPosition();
    }

    @Override
    public int removeTrack(long trackId) {
        return service.get().removeTrack(trackId);
    }

    @Override
    public void setRepeatMode(int repeatmode) {
        service.get().setRepeatMode(repeatmode);
    }

    @Override
    public void setShuffleMode(int shufflemode) {
        service.get().setPlayMode(shufflemode);
    }

    @Override
    public void stop() {
        // Stop goes through resetAndStop, resetting the service as well as stopping it.
        service.get().resetAndStop();
    }

    @Override
    public String getSecondaryArtist() {
        return service.get().getSecondaryArtist();
    }

    @Override
    public int getBufferPercent() {
        return service.get().getBufferPercent();
    }

    @Override
    public void setStopPlayMins(int mins) {
        service.get().setStopPlayMins(mins);
    }

    @Override
    public long getStopPlayDate() {
        return service.get().getStopPlayDate();
    }

    @Override
    public String getTitle() {
        return service.get().getTitle();
    }

}
