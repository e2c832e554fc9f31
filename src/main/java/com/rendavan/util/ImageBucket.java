/*
 * Groups image items under a bucket name; count is set separately from imageList.
 */
package com.rendavan.util;

import java.util.List;

/**
 * @description 定义一个图片文件夹类,用于保存跟本地多媒体文件夹中媒体文件夹下的数据
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
