/*
 * Static lists and flags shared by the image-picking screens. Any class reads and writes them
 * directly, and they last as long as the process unless a caller clears them.
 */
package com.rendavan.util;

import android.graphics.Bitmap;

import com.rendavan.entity.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 选图时共享的图片数据
 */
public class Bimp {
	// 已选择的图片
	public static List<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
	// 当前相册中的图片
	public static List<ImageItem> tempAllBitmap = new ArrayList<ImageItem>();
	// 当前相册中的图片路径
	public static List<String> allImageUrls = new ArrayList<String>();
	// 已选择的图片路径
	public static List<String> drr = new ArrayList<String>();
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static List<String> pth = new ArrayList<String>();
	// 已处理的图片数
	public static int max = 0;
	public static boolean act_bool = true;
}
