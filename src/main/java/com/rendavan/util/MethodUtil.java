/*
 * Static helpers shared across the app, plus global state read and written from anywhere: the
 * logged-in user, feature and network flags, and unread counts. The user field drives isFreeze and
 * showFreezeToast. Other groups cover image scaling and encoding, turning timestamps into display
 * text, cleaning HTML content, a loading dialog that toggles an empty-list hint, device and
 * channel identifiers, and coloring tab labels and keywords in orange. Nothing synchronizes the
 * static fields, so their values are whatever was last written.
 */
package com.rendavan.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.BuildConfig;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 公共方法及全局状态
 */
public class MethodUtil {

	// 当前登录用户，未登录为null
	public static UserEntity user;
	// 经验、签到功能开关
	public static boolean experience = true;
	// 网络状态：1有网络，0无网络
	public static int network = 1;
	// 登录状态（登录、退出后置1）
	public static int status;
	// 未读私信数
	public static int unLetter;
	// 未读消息数
	public static int unReadMessage;

	/**
	 * 自定义样式的Toast，文字通过 getView().findViewById(R.id.toast_text) 设置
	 */
	public static Toast getToast(Context context) {
		// Only the layout and duration are set; the caller sets the text and calls show, as
		// showFreezeToast does with its TextView.
		Toast toast = new Toast(context);
		toast.setView(LayoutInflater.from(context).inflate(R.layout.toast_text_layout, null));
		toast.setDuration(Toast.LENGTH_SHORT);
		return toast;
	}

	/**
	 * 当前用户是否被冻结：isfreeze为1且未到解冻时间（thaw_date yyyy-MM-dd，thaw_time HH:mm:ss）
	 */
	public static boolean isFreeze() {
		// No logged-in user, or an isfreeze value other than 1, means not frozen.
		if (user == null || user.getIsfreeze() != 1) {
			return false;
		}
		// A frozen user with no thaw date stays frozen with no end.
		if (TextUtils.isEmpty(user.getThaw_date())) {
			return true;
		}
		// A thaw date with no time is treated as the start of that day.
		String thaw = user.getThaw_date() + " " + (TextUtils.isEmpty(user.getThaw_time()) ? "00:00:00" : user.getThaw_time());
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(thaw);
			// The string is parsed in the device's default time zone, and the user stays frozen
			// until that instant has passed.
			return System.currentTimeMillis() < date.getTime();
		} catch (ParseException e) {
			// A thaw value that cannot be parsed keeps the user frozen.
			return true;
		}
	}

	/**
	 * 显示冻结提示
	 */
	public static void showFreezeToast(TextView tv, Toast t, Context context) {
		String text = "o(≧口≦)o已被萌热娘关进小黑屋，时间到了再放你出来！";
		if (user != null && !TextUtils.isEmpty(user.getThaw_date())) {
			text += "\n解冻时间：" + user.getThaw_date()
					+ (TextUtils.isEmpty(user.getThaw_time()) ? "" : " " + user.getThaw_time());
		}
		tv.setText(text);
		t.show();
	}

	/**
	 * Hex digest of the string's UTF-8 bytes, two lower-case digits per byte, so the result is
	 * always 32 characters.
	 */
	public static String md5(String str) {
		try {
			byte[] bytes = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// b & 0xff turns the signed byte into the range 0 to 255, so a byte of -1 prints
				// as ff instead of a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Java guarantees both MD5 and UTF-8 are present, so the checked exceptions are
			// wrapped instead of declared.
			throw new RuntimeException(e);
		}
	}

	/**
	 * 图片转Base64：有bitmap用bitmap，否则读取imgPath（按屏幕宽度采样）；imgFormat为"png"时存PNG，否则JPEG
	 */
	public static String imgToBase64(String imgPath, Bitmap bitmap, String imgFormat, Context context) {
		if (bitmap == null) {
			if (TextUtils.isEmpty(imgPath)) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, options);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int max = Math.max(dm.widthPixels, dm.heightPixels);
			options.inSampleSize = 1;
			// The sample size doubles while the halved image would still reach the longer screen
			// side on either axis. Example: a photo 4000 pixels wide on a 1920 screen gives 4000/2
			// = 2000 ≥ 1920, so the size becomes 2; then 4000/4 = 1000 stops the loop, and the
			// image decodes 2000 wide.
			while (options.outWidth / (options.inSampleSize * 2) >= max
					|| options.outHeight / (options.inSampleSize * 2) >= max) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			// A file that cannot be decoded returns null.
			bitmap = BitmapFactory.decodeFile(imgPath, options);
			if (bitmap == null) {
				return null;
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if ("png".equalsIgnoreCase(imgFormat)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} else {
			// Any format other than png, including null, is saved as JPEG at quality 80.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		// Base64.DEFAULT inserts a line break every 76 characters.
		return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * 缩放到指定宽高
	 */
	public static Bitmap resizeImage(Bitmap bitmap, int w, int h) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		// Each axis scales on its own, so the aspect ratio is not kept: a 200×100 bitmap with w =
		// h = 50 becomes 50×50.
		matrix.postScale((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 按比例缩小到不超过maxW×maxH，总是返回新的Bitmap（调用者会回收原图）
	 */
	public static Bitmap resizeImage1(Bitmap bitmap, int maxW, int maxH) {
		// The scale is capped at 1, so the image never grows. Example: 1000×500 into 400×400 gives
		// min(0.4, 0.8) = 0.4, which yields 400×200.
		float scale = Math.min(1f, Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight()));
		// Each side is at least 1 pixel, because createScaledBitmap throws on a size of 0.
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		if (w == bitmap.getWidth() && h == bitmap.getHeight()) {
			// When the size is already within bounds, a copy is returned so the result never
			// shares the caller's bitmap. getConfig can return null, in which case ARGB_8888 is
			// used.
			return bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false);
		}
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}

	/**
	 * 大图按宽度w等比缩放（不放大），压缩成JPEG流
	 */
	public static InputStream resizeBigImage(Bitmap bitmap, int w, int h) {
		Bitmap bm = bitmap;
		// The image is scaled only when w is positive and smaller than the width; h is never used.
		if (w > 0 && bitmap.getWidth() > w) {
			// Integer math keeps the aspect ratio: 3000×2000 with w = 1000 gives a height of 2000
			// × 1000 / 3000 = 666.
			bm = Bitmap.createScaledBitmap(bitmap, w, Math.max(1, bitmap.getHeight() * w / bitmap.getWidth()), true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// When no scaling happened, bm is the input bitmap itself; the stream returned holds the
		// JPEG bytes in memory.
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * 图标：居中裁剪成w:h的比例后缩放到w×h
	 */
	public static Bitmap getIconBitmap(Bitmap bitmap, int w, int h) {
		if (bitmap == null || w <= 0 || h <= 0) {
			return bitmap;
		}
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		int cw = bw, ch = bh;
		// Multiplying across in long compares bw/bh with w/h without division and without int
		// overflow. A source wider than the target ratio is cropped in width; otherwise it is
		// cropped in height.
		if ((long) bw * h > (long) bh * w) {
			// Example: a 400×300 source for a 100×100 icon gives cw = 300, and the crop starts at
			// x = (400 - 300) / 2 = 50.
			cw = Math.max(1, bh * w / h);
		} else {
			ch = Math.max(1, bw * h / w);
		}
		Matrix matrix = new Matrix();
		matrix.postScale((float) w / cw, (float) h / ch);
		return Bitmap.createBitmap(bitmap, (bw - cw) / 2, (bh - ch) / 2, cw, ch, matrix, true);
	}

	/**
	 * 先显示默认图，再加载网络或本地图片
	 */
	public static void setImgBitmap(ImageView imageView, String url, int defaultResId) {
		imageView.setImageResource(defaultResId);
		// A null or empty url leaves the default image showing.
		if (!TextUtils.isEmpty(url)) {
			OkHttpClientService.displayAvatar(imageView, url, 0, 0);
		}
	}

	/**
	 * 发帖时间（yyyy-MM-dd HH:mm:ss）转成：刚刚、N分钟前、N小时前，今年内 MM-dd HH:mm，更早 yyyy-MM-dd
	 */
	public static String getPostTime(String time) {
		if (time == null) {
			return "";
		}
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
		} catch (ParseException e) {
			// A string that does not match the pattern is returned unchanged.
			return time;
		}
		// Seconds since posting. A time in the future gives a negative diff and so shows as just
		// now.
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			// Example: 150 s gives 2 minutes ago, and 7300 s gives 2 hours ago.
			return diff / 60 + "分钟前";
		} else if (diff < 86400) {
			return diff / 3600 + "小时前";
		}
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// For posts older than a day, the same calendar year shows month, day and time; an earlier
		// year shows only the date.
		if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * 私信/活动时间（毫秒）：今天 HH:mm，昨天 昨天 HH:mm，今年内 MM-dd HH:mm，更早 yyyy-MM-dd
	 */
	public static String getLetterTime(long time) {
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		Date date = cal.getTime();
		if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
			// The day-of-year difference is used only within one year, so a message from the last
			// day of the previous year shows the full date, not yesterday. A later day in the same
			// year gives a negative value and falls through to the month-day format.
			int days = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
			if (days == 0) {
				return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
			} else if (days == 1) {
				return "昨天 " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
			}
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * 数量显示：超过9999以“万”为单位
	 */
	public static String getTotal(int total) {
		if (total > 9999) {
			// Integer division drops the remainder: 12345 shows as 1万 and 99999 as 9万.
			return total / 10000 + "万";
		}
		return total + "";
	}

	/**
	 * 内容URL解码并去掉HTML标签（<br/>、段落换成换行）
	 */
	public static String getHtmlStr(String str) {
		if (str == null) {
			return null;
		}
		try {
			// A % not followed by two hex digits is escaped to %25 first, so URLDecoder does not
			// throw on it; 50% off stays 50% off. The decoder also turns + into a space. If
			// decoding fails, the undecoded string goes on to the tag stripping.
			str = URLDecoder.decode(str.replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		// Break and paragraph tags become newlines before all other tags are removed; in the other
		// order they would be stripped with the rest.
		str = str.replaceAll("(?i)<br\\s*/?>|</p>\\s*<p[^>]*>", "\n").replaceAll("<[^>]*>", "");
		str = str.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&amp;", "&");
		return str.trim();
	}

	/**
	 * 加载对话框：显示时隐藏无数据/无网络提示，关闭时按hintView的tag（数据条数）为0则显示提示
	 */
	public static AlertDialog creatDialog(Context context, final View hintView) {
		AlertDialog dlg = new AlertDialog.Builder(context, R.style.loadingdialog).create();
		// setContentView is called after show because AlertDialog installs its own content the
		// first time it is shown.
		dlg.show();
		dlg.setCancelable(true);
		View view = LayoutInflater.from(context).inflate(R.layout.loading_dialog, null);
		ImageView loading = (ImageView) view.findViewById(R.id.loading_img);
		((TextView) view.findViewById(R.id.loading_text)).setText("正在加载...");
		loading.setImageResource(R.drawable.rf_anim);
		// The cast requires rf_anim to be an animation-list drawable.
		final AnimationDrawable ad = (AnimationDrawable) loading.getDrawable();
		ad.start();
		dlg.setContentView(view);
		if (hintView != null) {
			hintView.setVisibility(View.GONE);
		}
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				ad.stop();
				// The caller stores the item count as an Integer tag. A count of 0 shows the hint
				// and any other count hides it; a missing or non-Integer tag leaves the hint
				// hidden, as set when the dialog opened.
				if (hintView != null && hintView.getTag() instanceof Integer) {
					hintView.setVisibility((Integer) hintView.getTag() == 0 ? View.VISIBLE : View.GONE);
				}
			}
		});
		return dlg;
	}

	public static void hideInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only a process whose name equals the package name is checked, and it counts only at
		// IMPORTANCE_FOREGROUND.
		List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			if (info.processName.equals(packageName)
					&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设备唯一码：ANDROID_ID，取不到时用保存的随机码
	 */
	public static String getOnlyCode(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (!TextUtils.isEmpty(id)) {
			return id;
		}
		SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		id = sp.getString("id", null);
		if (id == null) {
			// Fallback ID: a random UUID without dashes, giving 32 hex characters. It is stored in
			// the device preferences, so it stays the same until app data is cleared.
			id = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("id", id).commit();
		}
		return id;
	}

	/**
	 * 渠道名：manifest中的UMENG_CHANNEL，没有则为BuildConfig.FLAVOR
	 */
	public static String getChannelName(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// A meta-data value of any type is returned through toString.
			if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
				return info.metaData.get("UMENG_CHANNEL").toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, the method falls back to the flavor name.
			e.printStackTrace();
		}
		return BuildConfig.FLAVOR;
	}

	/**
	 * 选项卡未选中：灰色文字，隐藏下划线
	 */
	public static void setGray(TextView textView, View line, Context context) {
		textView.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
		line.setVisibility(View.INVISIBLE);
	}

	/**
	 * 选项卡选中：橙色文字，显示下划线
	 */
	public static void setYellow(TextView textView, View line, Context context) {
		textView.setTextColor(ContextCompat.getColor(context, R.color.orange));
		line.setVisibility(View.VISIBLE);
	}

	/**
	 * 文字中所有的key（不区分大小写）显示为橙色
	 */
	public static void updateTextViewColor(TextView textView, String key, Context context) {
		CharSequence text = textView.getText();
		if (TextUtils.isEmpty(key) || TextUtils.isEmpty(text)) {
			return;
		}
		SpannableString span = new SpannableString(text);
		// Matching runs on lower-cased copies, so the key abc also colors ABC.
		String lower = text.toString().toLowerCase();
		String lowerKey = key.toLowerCase();
		int color = ContextCompat.getColor(context, R.color.orange);
		// The search resumes after the end of each match, so overlapping hits are not colored: aa
		// in aaa is colored once, at index 0.
		for (int i = lower.indexOf(lowerKey); i >= 0; i = lower.indexOf(lowerKey, i + lowerKey.length())) {
			span.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(span);
	}

	/**
	 * key之前（before为true）或之后的文字显示为橙色，如“12人已完成”中的“12”
	 */
	public static void updateTextViewColor(TextView textView, String key, Context context, boolean before) {
		CharSequence text = textView.getText();
		// Only the first occurrence of key counts. A null or empty key, or null text, leaves the
		// view unchanged.
		int index = TextUtils.isEmpty(key) || text == null ? -1 : text.toString().indexOf(key);
		if (index < 0) {
			return;
		}
		SpannableString span = new SpannableString(text);
		// The key itself is never colored; with before false, the color runs from just after the
		// key to the end of the text.
		int start = before ? 0 : index + key.length();
		int end = before ? index : text.length();
		// An empty range, such as a key at the start with before true, still sets the text again,
		// just without any color.
		if (start < end) {
			span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.orange)), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(span);
	}
}
