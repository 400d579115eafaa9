/*
 * Plain public-field holder for one row of the myfavorites table; FavoritesDao.getFavorites fills
 * one per row, in its query column order.
 */
package com.selnotec.xiquku.bean;

public class FavoriteRecord {
	public int userId;
	public long id;
	public int type;
	public int groupId;
	public String title;
	public int albumId;
	public String albumName;
	public int artistId;
	public String artistName;
	public String imgUrl;
	public String duration;
	public int playCount;
	public int storyCount;
	public String audioUrl;
	public long scDate;
	public String cateName;
	public int coin;
}
