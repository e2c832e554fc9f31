/*
 * Reads every image from external MediaStore storage, newest first by modification date, and
 * groups the images into one bucket per folder. The result is cached until a caller asks for a
 * refresh. init must run before the first getImagesBucketList call, because the query uses the
 * stored ContentResolver. Each call returns a fresh copy of the cached list, but the buckets
 * inside that list are shared.
 */
package com.rendavan.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.rendavan.entity.ImageBucket;
import com.rendavan.entity.ImageItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取系统相册，按文件夹分组。每组的第一项是没有路径的占位项（拍照入口），图片从第二项开始
 */
public class AlbumHelper {

	private static AlbumHelper instance;
	private ContentResolver cr;
	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();
	private boolean hasBuilt = false;

	public AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the first context's resolver is kept; later calls change nothing.
		if (cr == null) {
			cr = context.getContentResolver();
		}
	}

	/**
	 * 相册列表，refresh为false时使用已读取的结果
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !hasBuilt) {
			buildImagesBucketList();
		}
		return new ArrayList<ImageBucket>(bucketList);
	}

	private void buildImagesBucketList() {
		// LinkedHashMap keeps buckets in the order each folder first appears, so with the DESC
		// sort the folder holding the newest image comes first.
		Map<String, ImageBucket> buckets = new LinkedHashMap<String, ImageBucket>();
		Cursor cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		// A null cursor leaves the list empty but still marks it as built, so later calls without
		// refresh keep returning an empty list.
		if (cur != null) {
			while (cur.moveToNext()) {
				String path = cur.getString(0);
				// Rows with no file path are skipped, so they neither create a bucket nor add to
				// its count.
				if (TextUtils.isEmpty(path)) {
					continue;
				}
				String bucketId = cur.getString(1);
				ImageBucket bucket = buckets.get(bucketId);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = cur.getString(2);
					bucket.imageList = new ArrayList<ImageItem>();
					// count does not include this first entry, so imageList.size() is always count
					// + 1.
					bucket.imageList.add(new ImageItem());
					buckets.put(bucketId, bucket);
				}
				ImageItem item = new ImageItem();
				item.imagePath = path;
				bucket.imageList.add(item);
				bucket.count++;
			}
			cur.close();
		}
		// The cache is replaced as a whole, so copies returned earlier keep the old buckets.
		bucketList = new ArrayList<ImageBucket>(buckets.values());
		hasBuilt = true;
	}
}
