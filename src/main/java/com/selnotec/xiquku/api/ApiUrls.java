/*
 * Builds request URLs for each server call as static helpers with no shared state. Every method
 * starts an empty buffer, appends a "&type=" value naming the call, then appends its parameters in
 * a fixed order, and finally hands the fragment with CoreApplication.appContext to
 * DisplayUtil.buildRequestUrl. Numeric arguments are appended as decimal digits, free-text search
 * conditions go through StringUtils.encode, and string ids are appended exactly as passed. The
 * list builders always emit a "key" parameter, leaving it blank when there is no condition.
 */
package com.selnotec.xiquku.api;

import com.selnotec.xiquku.CoreApplication;
import com.selnotec.xiquku.tool.DisplayUtil;
import com.selnotec.xiquku.tool.StringUtils;

public final class ApiUrls {

    /**
     * Builds the paged story-list query for the Kanxi listing; every fragment starts with "&", and
     * DisplayUtil.buildRequestUrl turns the fragment into the full request URL.
     */
    public static String buildKanxiStoryListUrl(int page, int classId, int artistId, String condition, int order) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listStoryForKanxi");
        sb.append("&page=");
        sb.append(page);
        sb.append("&classCode=");
        sb.append(classId);
        sb.append("&artistid=");
        sb.append(artistId);
        sb.append("&orderType=");
        sb.append(order);
        // Traced example: page 1, classId 3, artistId 0, order 2 and an empty condition give
        // "&type=listStoryForKanxi&page=1&classCode=3&artistid=0&orderType=2&key=", so the key
        // parameter is present but blank; a non-empty condition is passed through
        // StringUtils.encode before it is appended.
        if (DisplayUtil.isEmpty(condition)) {
            sb.append("&key=");
            sb.append("");
        } else {
            sb.append("&key=");
            sb.append(StringUtils.encode(condition));
        }
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * The sid string is appended without encoding, so it reaches the request exactly as the caller
     * supplies it; the same holds for every String id in this class.
     */
    public static String buildSeriesListUrl(String sid) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listOfOneSeries");
        sb.append("&sid=");
        sb.append(sid);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * Both longs are written as plain decimal digits, so versionCode 12 and timestamp 0 give
     * "&oldVersionCode=12&timecode=0".
     */
    public static String buildAdSwitchUrl(long versionCode, long updateTimestamp) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=checkAdSwitchConfig");// 校验广告开关及对应策略信息
        sb.append("&oldVersionCode=");
        sb.append(versionCode);
        sb.append("&timecode=");
        sb.append(updateTimestamp);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * Uses the same gsid parameter as buildStoryUrl and differs from it only in the type value.
     */
    public static String buildKanxiStoryUrl(int id) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=oneStoryForKanxi");
        sb.append("&gsid=");
        sb.append(id);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildArtistSeriesUrl(String artistId) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listSeriesOfOneArtist");
        sb.append("&id=");
        sb.append(artistId);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildStoryUrl(int id) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=oneStory");
        sb.append("&gsid=");
        sb.append(id);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * Unlike the two single-story builders, this one names its id parameter gid rather than gsid.
     */
    public static String buildStoryContentUrl(int id) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=oneStoryContent");
        sb.append("&gid=");
        sb.append(id);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildSeriesUrl(String sid) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=oneSeries");
        sb.append("&sid=");
        sb.append(sid);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * Same parameter layout and blank-key rule as buildKanxiStoryListUrl and buildStoryListUrl;
     * only the type value selects series instead of stories.
     */
    public static String buildSeriesListPagedUrl(int page, int classId, int artistId, String condition, int order) {
        StringBuffer sb = new StringBuffer("");

        sb.append("&type=listSeries");

        sb.append("&page=");
        sb.append(page);
        sb.append("&classCode=");
        sb.append(classId);
        sb.append("&artistid=");
        sb.append(artistId);
        sb.append("&orderType=");
        sb.append(order);
        if (DisplayUtil.isEmpty(condition)) {
            sb.append("&key=");
            sb.append("");
        } else {
            sb.append("&key=");
            sb.append(StringUtils.encode(condition));
        }
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());

    }

    /**
     * Takes no arguments, so the fragment is just the type, as in buildHotSearchUrl,
     * buildRandomStoryUrl and buildProvinceListUrl.
     */
    public static String buildHotSearchAllUrl() {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listHotSearchAll");
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildStoryListUrl(int page, int classId, int artistId, String condition, int order) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listStory");
        sb.append("&page=");
        sb.append(page);
        sb.append("&classCode=");
        sb.append(classId);
        sb.append("&artistid=");
        sb.append(artistId);
        sb.append("&orderType=");
        sb.append(order);
        // Each list builder carries its own copy of this condition handling, so a change to how
        // the key is built has to be repeated in all of them.
        if (DisplayUtil.isEmpty(condition)) {
            sb.append("&key=");
            sb.append("");
        } else {
            sb.append("&key=");
            sb.append(StringUtils.encode(condition));
        }
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildHotSearchUrl() {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listHotSearch");
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildArtistStoryUrl(String artistId) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listStoryOfOneArtist");
        sb.append("&id=");
        sb.append(artistId);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * Theatre and artist lists use the story-list layout without the artistid parameter: page,
     * classCode, orderType, then key.
     */
    public static String buildTheatreListUrl(int page, int classId, String condition, int order) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listTheatres");
        sb.append("&page=");
        sb.append(page);
        sb.append("&classCode=");
        sb.append(classId);
        sb.append("&orderType=");
        sb.append(order);
        if (DisplayUtil.isEmpty(condition)) {
            sb.append("&key=");
            sb.append("");
        } else {
            sb.append("&key=");
            sb.append(StringUtils.encode(condition));
        }
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * Sends the artist id as artistid, whereas buildArtistSeriesUrl and buildArtistStoryUrl send
     * theirs as id.
     */
    public static String buildArtistContentUrl(int artistId) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=oneArtistsContent");
        sb.append("&artistid=");
        sb.append(artistId);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildArtistListUrl(int page, int classId, String condition, int order) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listArtists");
        sb.append("&page=");
        sb.append(page);
        sb.append("&classCode=");
        sb.append(classId);
        sb.append("&orderType=");
        sb.append(order);
        if (DisplayUtil.isEmpty(condition)) {
            sb.append("&key=");
            sb.append("");
        } else {
            sb.append("&key=");
            sb.append(StringUtils.encode(condition));
        }
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildRandomStoryUrl() {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=oneRandStory");
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * flag selects the call: "0" sends listcate with code as usa, "1" sends listcateForKanxi and
     * ignores code, any other value leaves the fragment empty, and a null flag throws
     * NullPointerException at flag.equals.
     */
    public static String buildCateUrl(String flag, String code) {
        StringBuffer sb = new StringBuffer("");
        if (flag.equals("0")) {
            sb.append("&type=listcate");
            sb.append("&usa=");
            sb.append(code);
        }
        // This is a separate check rather than an else, but one string cannot equal both "0" and
        // "1", so at most one type is appended.
        if (flag.equals("1")) {
            sb.append("&type=listcateForKanxi");
        }
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * Category lists carry only page and key, so page 2 with no condition gives
     * "&type=listCates&page=2&key=".
     */
    public static String buildCategoryListUrl(int page, String condition) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listCates");
        sb.append("&page=");
        sb.append(page);
        if (DisplayUtil.isEmpty(condition)) {
            sb.append("&key=");
            sb.append("");
        } else {
            sb.append("&key=");
            sb.append(StringUtils.encode(condition));
        }
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    /**
     * The classId argument is sent as the cateid parameter.
     */
    public static String buildRelatedVideoUrl(int classId) {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listRelationVideoForKanxi");
        sb.append("&cateid=");
        sb.append(classId);
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

    public static String buildProvinceListUrl() {
        StringBuffer sb = new StringBuffer("");
        sb.append("&type=listProvince");
        return DisplayUtil.buildRequestUrl(CoreApplication.appContext, sb.toString());
    }

}
