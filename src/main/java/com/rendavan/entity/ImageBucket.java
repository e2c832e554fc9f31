/*
 * Groups images under a bucket name, with a count that starts at zero and the ImageItem list.
 */
package com.rendavan.entity;

import java.util.List;

/**
 * 功能：图片分组
 *
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public List<ImageItem> imageList;
}
