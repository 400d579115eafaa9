/*
 * Plain public-field holder for one download's URL, target path, progress, size, status, retry and
 * cache fields, with no logic of its own.
 */
package com.selnotec.xiquku.bean;

public class DownloadTask {
	public String url;
	public String localPath;
	public String fileName;
	public int progress;
	public long totalBytes;
	public int status;
	public int taskId;
	public int retryCount;
	public int priority;
	public String remark;
	public int flags;
	public String mimeType;
	public long lastModified;
	public String etag;
}
