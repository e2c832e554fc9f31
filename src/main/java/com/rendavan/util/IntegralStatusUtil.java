/*
 * Maps a level status word, "one" through "eighteen", to a background drawable, a color resource
 * or a level number, ignoring case. Drawables and colors change every two levels, so each adjacent
 * pair shares one resource, while the number mapping is one to one. Any other value, null
 * included, falls back to the level-one result in all three methods.
 */
package com.rendavan.util;

import com.rendavan.home.activity.R;

/**
 * 积分类型Icon
 * 
 */
public class IntegralStatusUtil {

	/**
	 * 根据积分status获取等级背景图
	 */

	public static int getLvDrawable(String status) {
		// Default for an unmatched status; calling equalsIgnoreCase on a literal returns false for
		// null, so a null status reaches this default without an exception.
		int lvDrawable = (R.drawable.lv_bg);

		// Levels 1 and 2 use lv_bg, then levels 2k-1 and 2k share lv_bg with suffix k, so "SEVEN"
		// and "eight" both give lv_bg4.
		if ("one".equalsIgnoreCase(status) || "two".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg);
		} else if ("three".equalsIgnoreCase(status)
				|| "four".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg2);
		} else if ("five".equalsIgnoreCase(status)
				|| "six".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg3);
		} else if ("seven".equalsIgnoreCase(status)
				|| "eight".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg4);
		} else if ("nine".equalsIgnoreCase(status)
				|| "ten".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg5);
		} else if ("eleven".equalsIgnoreCase(status)
				|| "twelve".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg6);
		} else if ("thirteen".equalsIgnoreCase(status)
				|| "fourteen".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg7);
		} else if ("fifteen".equalsIgnoreCase(status)
				|| "sixteen".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg8);
		} else if ("seventeen".equalsIgnoreCase(status)
				|| "eighteen".equalsIgnoreCase(status)) {
			lvDrawable = (R.drawable.lv_bg9);
		}

		return lvDrawable;
	}
	
	/**
	 * 根据积分status获取等级颜色
	 */
	public static int getLvColor(String status) {
		// Each color is named after the odd level of its pair: levels 2k-1 and 2k both use
		// level(2k-1), so "ten" gives level9 and "eighteen" gives level17.
		int lvColor = (R.color.level1);
		
		if ("one".equalsIgnoreCase(status) || "two".equalsIgnoreCase(status)) {
			lvColor = (R.color.level1);
		} else if ("three".equalsIgnoreCase(status)
				|| "four".equalsIgnoreCase(status)) {
			lvColor = (R.color.level3);
		} else if ("five".equalsIgnoreCase(status)
				|| "six".equalsIgnoreCase(status)) {
			lvColor = (R.color.level5);
		} else if ("seven".equalsIgnoreCase(status)
				|| "eight".equalsIgnoreCase(status)) {
			lvColor = (R.color.level7);
		} else if ("nine".equalsIgnoreCase(status)
				|| "ten".equalsIgnoreCase(status)) {
			lvColor = (R.color.level9);
		} else if ("eleven".equalsIgnoreCase(status)
				|| "twelve".equalsIgnoreCase(status)) {
			lvColor = (R.color.level11);
		} else if ("thirteen".equalsIgnoreCase(status)
				|| "fourteen".equalsIgnoreCase(status)) {
			lvColor = (R.color.level13);
		} else if ("fifteen".equalsIgnoreCase(status)
				|| "sixteen".equalsIgnoreCase(status)) {
			lvColor = (R.color.level15);
		} else if ("seventeen".equalsIgnoreCase(status)
				|| "eighteen".equalsIgnoreCase(status)) {
			lvColor = (R.color.level17);
		}
		
		return lvColor;
	}
	
	/**
	 * 根据积分status将数字转换
	 */
	public static int getLvNum(String statu) {
		// Unknown or null status counts as level 1, in line with the drawable and color defaults.
		int _lv = 1;
		
		// Each spelled-out number maps to its value, for example "Fourteen" gives 14.
		if ("one".equalsIgnoreCase(statu)) {
			_lv = 1;
		} else if ("two".equalsIgnoreCase(statu)) {
			_lv = 2;
		} else if ("three".equalsIgnoreCase(statu)) {
			_lv = 3;
		} else if ("four".equalsIgnoreCase(statu)) {
			_lv = 4;
		} else if ("five".equalsIgnoreCase(statu)) {
			_lv = 5;
		} else if ("six".equalsIgnoreCase(statu)) {
			_lv = 6;
		} else if ("seven".equalsIgnoreCase(statu)) {
			_lv = 7;
		} else if ("eight".equalsIgnoreCase(statu)) {
			_lv = 8;
		} else if ("nine".equalsIgnoreCase(statu)) {
			_lv = 9;
		} else if ("ten".equalsIgnoreCase(statu)) {
			_lv = 10;
		} else if ("eleven".equalsIgnoreCase(statu)) {
			_lv = 11;
		} else if ("twelve".equalsIgnoreCase(statu)) {
			_lv = 12;
		} else if ("thirteen".equalsIgnoreCase(statu)) {
			_lv = 13;
		} else if ("fourteen".equalsIgnoreCase(statu)) {
			_lv = 14;
		} else if ("fifteen".equalsIgnoreCase(statu)) {
			_lv = 15;
		} else if ("sixteen".equalsIgnoreCase(statu)) {
			_lv = 16;
		} else if ("seventeen".equalsIgnoreCase(statu)) {
			_lv = 17;
		} else if ("eighteen".equalsIgnoreCase(statu)) {
			_lv = 18;
		}
		
		return _lv;
	}
}
