/*
 * Package-private contract for controlling playback: queue editing, seeking, play and pause,
 * repeat and shuffle modes, timed stop settings and track metadata. MediaBinder implements it by
 * forwarding each call to a MediaService.
 */
package com.selnotec.xiquku.serv;

import java.util.Map;

interface PlayerController {

    String getArtistName();
    int getQueueIndex();
    void moveQueueItem(int from, int to);
    boolean hasTrackInfo();
    /**
     * seekTo returns nothing, while seekToPosition returns the long produced by the same seek.
     */
    void seekTo(long position);
    String getAlbumName();
    MusicTrack getCurrentTrack();
    long seekToPosition(long position);
    void playAt(int position);
    void playPrevious(boolean force);
    Map getTrackMap();
    /**
     * MediaBinder casts the raw Map parameters, here and in updateQueue, to HashMap.
     */
    void setQueueAndPlay(Map beans, long[] trackIds);
    void setStopPlayDate(long time);
    boolean removeTrackAt(long trackId, int pos);
    long getCurrentTrackId();
    int getStopPlayMins();
    int getQueueSize();
    String getTrackDuration();
    long getArtistId();
    void seekBy(long amount);
    long getTotalDuration();
    long getAlbumId();
    String getCoverPath();
    MusicTrack getTrackAt(int pos);
    String getCategory();
    int getRetryCount();
    void exit();
    long getNextTrackId();
    int getAudioSessionId();
    String getPath();
    long[] getQueue();
    int getRepeatMode();
    int getShuffleMode();
    void setShowAlbumArt(boolean show);
    boolean isPlaying();
    long getTrackIdAt(int position);
    void cancelStopAlarm();
    void broadcastPlaylistChanged();
    boolean isLocal();
    int updateQueue(long[] trackIds, Map beans, int type);
    int removeRangeAndNotify(int start, int end);
    long getPickedNextTrackId();
    void next();
    void pause();
    void play();
    long position();
    int removeTrack(long trackId);
    void setRepeatMode(int repeatmode);
    void setShuffleMode(int shufflemode);
    void stop();
    String getSecondaryArtist();
    int getBufferPercent();
    void setStopPlayMins(int mins);
    long getStopPlayDate();
    String getTitle();

}
