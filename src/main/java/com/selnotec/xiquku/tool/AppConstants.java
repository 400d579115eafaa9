/*
 * Holds shared string constants: event keys made by putting the package name in front of a dot
 * suffix, and pieces of HTTP header text such as the Range header name and the CRLF sequences that
 * end a line or a header block.
 */
package com.selnotec.xiquku.tool;

public final class AppConstants {

    public static final String APP_PACKAGE = "com.selnotec.xiquku";
    /**
     * Each key is APP_PACKAGE plus a dot suffix, giving for example
     * com.selnotec.xiquku.playlistcountchanged.
     */
    public static final String PLAYLIST_COUNT_CHANGED = APP_PACKAGE + ".playlistcountchanged";
    public static final String EMPTY_PLAYLIST = APP_PACKAGE + ".emptyplaylist";
    public static final String VIDEO_ID_CHANGED = APP_PACKAGE + ".videoidchanged";
    public static final String PLAY_MODE_CHANGED = APP_PACKAGE + ".playmodechanged";
    public static final String CLING_SERVICE_INIT = APP_PACKAGE + ".cling.service.init";
    /**
     * The suffix text is not always the constant name in lower case (here .destory), so code
     * matching these values should use the constant rather than retype the text.
     */
    public static final String CLING_SERVICE_DESTROY = APP_PACKAGE + ".cling.service.destory";
    public static final String THEATRE_CITY_CHANGED = APP_PACKAGE + ".theatrecitychanged";
    public static final String VIDEO_CLASS_CHANGED = APP_PACKAGE + ".videoclasschanged";
    public static final String ALBUM_CLASS_CHANGED = APP_PACKAGE + ".alumbclasschanged";
    public static final String DANQU_CLASS_CHANGED = APP_PACKAGE + ".danquclasschanged";
    public static final String FONT_SIZE_CHANGED = APP_PACKAGE + ".fontsizechanged";
    public static final String ARTIST_CLASS_CHANGED = APP_PACKAGE + ".artistclasschanged";
    public static final String STOP_PLAY_TIME_CHANGED = APP_PACKAGE + ".stopplaytimechanged";
    public static final String STOP_PLAY_TIME_CANCEL = APP_PACKAGE + ".stopplaytimecancle";
    public static final String FAVORITE_LIST_CHANGED = APP_PACKAGE + ".favorite_list_changed";
    public static final String REFRESH_MY_COIN = APP_PACKAGE + ".refreshmycoin";

    public static final String LINE_BREAK = "\r\n";
    public static final String USER_AGENT = "User-Agent";
    public static final String RANGE_HEADER = "Range";
    public static final String HOST = "Host";
    public static final String RANGE_BYTES_PREFIX = "bytes=";
    /**
     * Yields bytes=0-, an HTTP range from the first byte to the end of the resource.
     */
    public static final String RANGE_FROM_ZERO = RANGE_BYTES_PREFIX + "0-";
    /**
     * Two CRLF pairs, forming the empty line that ends an HTTP header block.
     */
    public static final String HEADER_END = LINE_BREAK + LINE_BREAK;
    /**
     * The trailing space matches the unit prefix of a Content-Range value such as bytes 0-99/100.
     */
    public static final String BYTES_SPACE = "bytes" + " ";

}
