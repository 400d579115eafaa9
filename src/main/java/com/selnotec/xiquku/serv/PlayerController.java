package com.selnotec.xiquku.serv;

import java.util.Map;

interface PlayerController {

    String getArtistName();
    int getQueueIndex();
    void moveQueueItem(int from, int to);
    boolean isPrepared();
    void seekTo(long percent);
    String getAlbumName();
    MusicTrack getCurrentTrack();
    long getProgressOf(long percentage);
    void setProgress(int percentage);
    void setAutoplay(boolean play);
    Map getTrackMap();
    void updateQueue(Map pos2TrackMap, long[] playlistIds);
    void setPlaylistId(long playlistId);
    boolean isTrackInQueue(long trackId, int pos);
    long getCurrentPosition();
    int getPlaylistSize();
    int getQueueSize();
    String getCoverUrl();
    long getPlaybackDuration();
    void setPosition(long whereto);
    long getTotalDuration();
    long getElapsedTime();
    String getCoverPath();
    MusicTrack getTrackAt(int pos);
    String getCurrentAlbum();
    int getSessionCount();
    void exit();
    long getLastPlayedTime();
    int getAudioSessionId();
    String getPath();
    long[] getQueue();
    int getRepeatMode();
    int getShuffleMode();
    void setMuted(boolean on);
    boolean isPlaying();
    long getTrackDurationAt(int position);
    void release();
    void prepare();
    boolean isCompleted();
    int addToQueue(long[] trackId, Map pos2TrackMap, int position);
    int findTrackIndex(int position, int trackId);
    long getRemainingTime();
    void next();
    void pause();
    void play();
    long position();
    int getTrackIndex(long trackId);
    void setRepeatMode(int repeatmode);
    void setShuffleMode(int shufflemode);
    void stop();
    String getAuthor();
    int getVolumeLevel();
    void setVolume(int level);
    long getTotalTime();
    String getTrackUrl();

}
