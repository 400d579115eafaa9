/*
 * Static facade that lets UI code bind to MediaService and then drive playback, the queue and the
 * sleep timer through the shared static binder, plus a few direct MediaStore queries for playlists
 * and albums. bind must succeed and binder must be assigned before the playback wrappers do
 * anything; until then each getter returns a fixed fallback (0, -1, false, null or an empty array)
 * and each command does nothing. Every binder call catches Exception and answers with the same
 * fallback. bind and unbind share connectionMap so that a ServiceToken can later find the
 * connection it bound with. Next and previous are sent as Intents instead, so they work without a
 * binding.
 */
package com.selnotec.xiquku.serv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.MediaStore;

import com.selnotec.xiquku.bean.AudioBean;

import java.util.HashMap;
import java.util.WeakHashMap;

public class PlayerService
{
    /**
     * Keyed by the ContextWrapper made in bind; weak keys let an entry drop once no ServiceToken
     * holds its wrapper, and unbind looks the connection up here.
     */
    private static WeakHashMap<Context, ServiceConnectionWrapper> connectionMap = new WeakHashMap<>();
    /**
     * One shared zero-length array, so getQueue never returns null; callers must not rely on
     * getting a fresh array.
     */
    private static long[] emptyQueue = new long[0];
    /**
     * Public and read by every wrapper below; this class never assigns it, so it stays null, and
     * every call returns its fallback, until other code sets it.
     */
    public static MediaBinder binder = null;
    /**
     * Reused buffer filled by prepareQueueValues; it is reallocated only when the requested count
     * changes.
     */
    private static ContentValues[] queueValues = null;
    
    /**
     * The context must be an Activity because it is cast directly. For an embedded activity the
     * parent is used instead, so the binding is made on the parent activity. Returns null if
     * bindService refuses; otherwise the token is what unbind needs.
     */
    public static final ServiceToken bind(Context context, ServiceConnection connection) {
        Activity activity = (Activity) context;
        Activity parent = activity.getParent();
        if (parent != null) {
            activity = parent;
        }
        // A fresh wrapper per bind gives each binding its own map key, even when the same activity
        // binds twice.
        ContextWrapper wrapper = new ContextWrapper(activity);
        ServiceConnectionWrapper connectionWrapper = new ServiceConnectionWrapper(connection);
        if (wrapper.bindService(new Intent().setClass(wrapper, MediaService.class), connectionWrapper, Context.BIND_AUTO_CREATE)) {
            // The entry is stored only after a successful bind, so unbind never tries to unbind a
            // connection that was never bound.
            connectionMap.put(wrapper, connectionWrapper);
            return new ServiceToken(wrapper);
        }
        return null;
    }

    
    /**
     * Returns 0 when unbound or when the binder call throws, so callers cannot tell the two cases
     * apart.
     */
    public static final int getTimerMode(){
        try{
            if(binder!=null)
                return binder.getStopPlayMins();
        }catch(Exception e){}
        return 0;
    }
    
    // Sleep-timer mode: 0 off, 5 after the current piece, else minutes (kept by MediaService)
    public static void setTimerMode(int mode){
        try{
            if(binder!=null)
                binder.setStopPlayMins(mode);
        }catch(Exception e){}
    }
    
    public static long getDuration(){
        try{
            if(binder!=null)
                return binder.getTotalDuration();
        }catch(Exception e){}
        return 0;
    }
    
    /**
     * Returns the binder's result, or 0 when unbound or on failure.
     */
    public static int reverseQueue(){
        if(binder==null) return 0;
        try{
            // action 4 reverses the queue
            return binder.updateQueue(null,null,MediaService.QUEUE_REVERSE);
        }catch(Exception e){
            return 0;
        }
    }

    
    /**
     * True only when bound and the service reports it has track info; failures are printed and
     * treated as not ready.
     */
    public static boolean isServiceReady(){
        try{
            if(binder!=null)
                return binder.hasTrackInfo();
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    
    public static boolean isLocal(){
        try{
            if(binder!=null)
                return binder.isLocal();
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    public static final String getTitle(){
        if(binder!=null)
            try{
                return binder.getTitle();
            }catch(Exception e){}
        return null;
    }

    
    /**
     * Returns the shared empty array when unbound or on failure.
     */
    public static final long[] getQueue(){
        try{
            if(binder!=null)
                return binder.getQueue();
        }catch(Exception e){}
        return emptyQueue;
    }
    
    /**
     * Returns -1 for an unbound service or a failed lookup.
     */
    public static final long getQueueItem(int idx){
        try{
            if(binder!=null)
                return binder.getTrackIdAt(idx);
        }catch(Exception e){}
        return -1;
    }
    
    /**
     * Returns the binder's result, or 0 when unbound or on failure; the bean map is passed along
     * with the ids.
     */
    public static int addToQueue(HashMap<Long,AudioBean> audios,long[] list){
        if(binder==null) return 0;
        try{
            // action 3 appends the given tracks
            return binder.updateQueue(list,audios,MediaService.QUEUE_APPEND);
        }catch(Exception e){
            return 0;
        }
    }
    
    public static final String getArtist(){
        if(binder!=null){
            try{
                return binder.getArtistName();
            }catch(Exception e){}
        }
        return null;
    }
    
    public static final MusicTrack getTrackAt(int index){
        if(binder!=null){
            try{
                return binder.getTrackAt(index);
            }catch(Exception e){}
        }
        return null;
    }
    
    public static void notifyPlaylistChanged(){
        if(binder==null) return;
        try{
            binder.broadcastPlaylistChanged();
        }catch(Exception e){}
    }
    
    public static final MusicTrack getCurrentTrack(){
        if(binder!=null){
            try{
                return binder.getCurrentTrack();
            }catch(Exception e){}
        }
        return null;
    }
    
    public static final String getCoverPath(){
        if(binder!=null){
            try{
                return binder.getCoverPath();
            }catch(Exception e){}
        }
        return null;
    }

    
    public static final int getPlayingIndex(){
        try{
            if(binder!=null)
                return binder.getQueueIndex();
        }catch(Exception e){}
        return 0;
    }
    
    /**
     * Checks the current state first, so a single call pauses a playing track or starts a stopped
     * one.
     */
    public static void togglePlayback(){
        try{
            if(binder!=null)
                if(binder.isPlaying()) binder.pause();
                else binder.play();
        }catch(Exception e){}
    }

    public static final int removeTrack(long id){
        try{
            if(binder!=null)
                return binder.removeTrack(id);
        }catch(Exception e){}
        // Removes every queue entry with this id and returns how many were removed; 0 before the
        // service is bound.
        return 0;
    }

    
    /**
     * Unlike most wrappers there is no null check; a null binder throws NullPointerException,
     * which the catch swallows, so the call does nothing.
     */
    public static void stopPlayback() {
        try{
            binder.stop();
        }catch(Exception e){}
    }
    
    /**
     * Only calls play when not already playing, so repeated calls do not restart playback.
     */
    public static void resumePlayback(){
        try{
            if(binder!=null)
                if(!binder.isPlaying()){
                    binder.play();
                }
        }catch(Exception e){}
    }

    
    public static void seekTo(long position){
        try{
            if(binder!=null)
                binder.seekTo(position);
        }catch(Exception e){}
    }
    
    public static final long getNextTrackId(){
        if(binder!=null){
            try{
                return binder.getNextTrackId();
            }catch(Exception e){}
        }
        return -1;
    }
    
    public static void skipToNext(){
        try{
            if(binder!=null)
                binder.next();
        }catch(Exception e){}
    }
    
    /**
     * The binder's map is cast without checking its type, so callers get whatever map the service
     * holds, or null when unbound.
     */
    public static final HashMap<Long,AudioBean> getTrackMap(){
        try{
            if(binder!=null)
                return (HashMap)binder.getTrackMap();
        }catch(Exception e){}
        return null;
    }
    
    /**
     * Pauses only when playing, so it is a no-op on a paused or stopped player.
     */
    public static void pausePlayback(){
        try{
            if(binder!=null)
                if(binder.isPlaying()){
                    binder.pause();
                }
        }catch(Exception e){}
    }
    
    public static int getShuffleMode(){
        try{
            if(binder!=null)
                return binder.getShuffleMode();
        }catch(Exception e){}
        return 0;
    }
    
    /**
     * Returns -1 for a null or empty name or when a playlist with that exact name already exists;
     * otherwise it inserts a row and returns its new id.
     */
    public static final long createPlaylist(Context context, String name) {
        if (name == null || name.length() <= 0) {
            return -1;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{"name"};
        String selection = "name = ?";
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, selection, new String[]{name}, null);
        // No matching row means the name is free, so the cursor is closed before inserting.
        if (cursor.getCount() <= 0) {
            cursor.close();
            ContentValues values = new ContentValues(1);
            values.put("name", name);
            Uri inserted = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            // The new id is the last segment of the returned URI, e.g. a URI ending in "/42" gives
            // 42.
            return Long.parseLong(inserted.getLastPathSegment());
        } else {
            cursor.close();
            return -1;
        }
    }
    
    public static final String getTrackDuration(){
        if(binder!=null){
            try{
                return binder.getTrackDuration();
            }catch(Exception e){}
        }
        return null;
    }
    
    public static final long getPickedNextTrackId(){
        if(binder!=null){
            try{
                return binder.getPickedNextTrackId();
            }catch(Exception e){}
        }
        return -1;
    }
    
    // Fills the reusable playlist member values for ids[offset .. offset+count)
    public static void prepareQueueValues(long[] ids,int offset,int count,int baseOrder){
        if(offset+count>ids.length) count=ids.length-offset;
        // A buffer of the same length is kept, so back-to-back calls overwrite the earlier
        // contents.
        if(queueValues==null||queueValues.length!=count) queueValues=new ContentValues[count];
        for(int i=0;i<count;i++){
            if(queueValues[i]==null) queueValues[i]=new ContentValues();
            queueValues[i].put("play_order",baseOrder+offset+i);
            queueValues[i].put("audio_id",ids[offset+i]);
        }
    }
    
    public static void setShuffle(int mode){
        try{
            if(binder!=null) 
                binder.setShuffleMode(mode);
        }catch(Exception e){}
    }
    
    public static String getCurrentPath(){
        if(binder==null) return null;
        try{
            return binder.getPath();
        }catch(Exception e){
            return null;
        }
    }
    
    /**
     * Advances through the cycle none to all, all to current, and current to none; any other value
     * is left as it is.
     */
    public static void cycleRepeatMode(){
        try{
            if(binder!=null) {
                switch(binder.getRepeatMode()){
                    case MediaService.REPEAT_MODE_NONE:
                        binder.setRepeatMode(MediaService.REPEAT_MODE_ALL);
                        break;
                    case MediaService.REPEAT_MODE_CURRENT:
                        binder.setRepeatMode(MediaService.REPEAT_MODE_NONE);
                        break;
                    case MediaService.REPEAT_MODE_ALL:
                        binder.setRepeatMode(MediaService.REPEAT_MODE_CURRENT);break;
                }
            }
        } catch(Exception e){}
    }
    
    public static final int getRepeatMode(){
        if(binder!=null){
            try{
                return binder.getRepeatMode();
            }catch(Exception e){}
        }
        return 0;
    }
    
    public static void seekBy(long amount){
        if(binder!=null){
            try{
                binder.seekBy(amount);
            }catch(Exception e){}
        }
    }
    
    public static final long getAlbumId(){
        if(binder!=null){
            try{
                return binder.getAlbumId();
            }catch(Exception e){}
        }
        return -1;
    }
    
    /**
     * Synchronized on the class so two callers cannot interleave a queue replacement with its play
     * call; a null or empty list, or no binder, does nothing.
     */
    public static synchronized void playTracks(HashMap<Long,AudioBean> beans,long[] list){
        if(list!=null&&list.length!=0&&binder!=null){
            try{
                // The queue is set before play, so playback starts from the new list.
                binder.setQueueAndPlay(beans,list);
                binder.play();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        
    }
    
    public static final int getSessionId(){
        if(binder!=null){
            try{
                return binder.getAudioSessionId();
            }catch(Exception e){}
        }
        return -1;
    }
    
    /**
     * -1 is the same fallback getAlbumId returns, so an unknown album gives 0 without querying. A
     * missing row or a null numsongs value also gives 0.
     */
    public static final int getAlbumSongCount(Context ctx,long albumId){
        if(albumId==-1) return 0;
        int count=0;
        Uri uri=ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,albumId);
        Cursor cur=ctx.getContentResolver().query(uri,new String[]{"numsongs"},null,null,null);
        if(cur!=null){
            // moveToFirst on an empty cursor leaves it after the last row, which the isAfterLast
            // check catches.
            cur.moveToFirst();
            if(!cur.isAfterLast()&&!cur.isNull(0)) count=cur.getInt(0);
            cur.close();
        }
        return count;
    }
    
    public static final String getCategory(){
        if(binder!=null){
            try{
                return binder.getCategory();
            }catch(Exception e){}
        }
        return null;
    }

    
    /**
     * The map is cleared before exit is called, so later unbind calls find no entry and return
     * early. A null binder throws inside the try and is swallowed after the clear has run.
     */
    public static void shutdown(){
        try{
            connectionMap.clear();
            binder.exit();
        }catch(Exception e){}
    }
    
    public static void moveTrack(int from,int to){
        try{
            if(binder!=null)
                binder.moveQueueItem(from,to);
        }catch(Exception e){}
    }
    
    public static final boolean isPlaying(){
        if(binder!=null){
            try{
                return binder.isPlaying();
            }catch(Exception e){}
        }
        return false;
    }

    
    public static final long getArtistId(){
        if(binder!=null){
            try{
                return binder.getArtistId();
            }catch(Exception e){}
        }
        return -1;
    }
    
    /**
     * Returns null for album -1, for a missing row, or when the stored value is null.
     */
    public static final String getAlbumMinYear(Context ctx,long albumId){
        if(albumId==-1) return null;
        String res=null;
        Uri uri=ContentUris.withAppendedId(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,albumId);
        Cursor cur=ctx.getContentResolver().query(uri,new String[]{"minyear"},null,null,null);
        if(cur!=null){
            cur.moveToFirst();
            if(!cur.isAfterLast()) res=cur.getString(0);
            cur.close();
        }
        return res;
    }
    
    public static final int getQueueLength(){
        if(binder!=null){
            try{
                return binder.getQueueSize();
            }catch(Exception e){}
        }
        return 0;
    }

    /**
     * Goes through an Intent rather than the binder, so it works before any bind. From API 26 the
     * service must be started with startForegroundService, which obliges it to call
     * startForeground soon after.
     */
    public static void sendNextCommand(Context ctx){
        Intent in=new Intent(ctx,MediaService.class);
        in.setAction("com.selnotec.xiquku.next");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            ctx.startForegroundService(in);
        }else{
            ctx.startService(in);
        }
    }
    
    /**
     * Falls back to -1, whereas getDuration falls back to 0.
     */
    public static final long getPosition(){
        if(binder!=null)
            try{
                return binder.position();
            }catch(Exception e){}
        return -1;
    }
    
    public static final String getAlbum(){
        if(binder!=null){
            try{
                return binder.getAlbumName();
            }catch(Exception e){}
        }
        return null;
    }

    
    public static final String getSecondaryArtist(){
        if(binder!=null){
            try{
                return binder.getSecondaryArtist();
            }catch(Exception e){}
        }
        return null;
    }
    
    public static void playAt(int position){
        if(binder!=null){
            try{
                binder.playAt(position);
            }catch(Exception e){}
        }
    }
    
    public static void setTimerValue(long id){
        if(binder!=null){
            try{
                binder.setStopPlayDate(id);
            } catch (Exception e) {}
        }
    }
    
    /**
     * Only unbinds a connection still in the map, so a second unbind with the same token, or one
     * after shutdown, returns early.
     */
    public static void unbind(ServiceToken token){
        if(token==null) return;
        ContextWrapper cw=token.wrapper;
        // Removing the entry first means the wrapper key no longer holds the connection even if
        // unbindService throws.
        ServiceConnection conn=connectionMap.remove(cw);
        if (conn == null) return;
        cw.unbindService(conn);
    }
    
    public static final long getCurrentAudioId(){
        if(binder!=null){
            try{
                return binder.getCurrentTrackId();
            }catch(Exception e){}
        }
        return -1;
    }
    
    public static final long getTimerValue(){
        if(binder!=null){
            try{
                return binder.getStopPlayDate();
            }catch(Exception e){}
        }
        // The fallback is 0, meaning no sleep-timer value is set.
        return 0;
    }
    
    /**
     * The range starts at 0 and ends at the largest int, so it reaches past the end of any queue.
     */
    public static void clearAll(){
        try{
            if(binder!=null)
            binder.removeRangeAndNotify(0,Integer.MAX_VALUE);
        }catch(Exception e){}
    }
    
    public static void seekToPosition(long position){
        if(binder==null) return;
        try{
            binder.seekToPosition(position);	
        }catch(Exception e){}
    }
    
    /**
     * Passes both the id and the index to the binder; returns false when unbound or on failure.
     */
    public static final boolean removeTrackAt(long id,int index){
        try{
            if(binder!=null)
                return binder.removeTrackAt(id,index);
        }catch(Exception e){}
        return false;
    }
    
    /**
     * force picks a separate action string, so the service can tell a forced previous from a plain
     * one.
     */
    public static void sendPreviousCommand(Context ctx,boolean force){
        Intent in=new Intent(ctx,MediaService.class);
        if(force)
        in.setAction("com.selnotec.xiquku.previous.force");
        else
        in.setAction("com.selnotec.xiquku.previous");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            ctx.startForegroundService(in);
        }else{
            ctx.startService(in);
        }
    }

    
    /**
     * Holds the wrapper strongly, which keeps its weak connectionMap entry alive until the token
     * is dropped or passed to unbind.
     */
    public static final class ServiceToken {
        public ContextWrapper wrapper;
        public ServiceToken(ContextWrapper wrapper) {
            this.wrapper=wrapper;
        }
    }

    /**
     * Forwards both callbacks to the caller's connection, skipping them when that connection is
     * null. A new wrapper per bind gives unbind the exact instance that was passed to bindService.
     */
    public static final class ServiceConnectionWrapper implements ServiceConnection {
        private final ServiceConnection delegate;

        public ServiceConnectionWrapper(ServiceConnection connection) {
            delegate = connection;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (delegate != null) {
                delegate.onServiceConnected(name, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (delegate != null) {
                delegate.onServiceDisconnected(name);
            }
        }
    }
}
