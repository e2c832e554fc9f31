/*
 * Sends HTTP requests asynchronously and loads images for views. Every address first goes through
 * serverUrl. deliver builds the request, sends it on the shared client, turns the body into a
 * String or a Gson-parsed object of the callback's mType, and posts onResponse or onError to the
 * main thread. Images load on a small pool of daemon threads from the network or from disk, and
 * are applied on the main thread only if the view still wants that url and size.
 */
package com.rendavan.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 网络请求：异步请求，结果用Gson解析成回调的泛型类型，在主线程回调
 */
public class OkHttpClientService {

	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

	/**
	 * One shared client, with the timeouts from the static block, serves both API calls and
	 * network images.
	 */
	private static final OkHttpClient mClient = new OkHttpClient();
	private static final Gson mGson = new Gson();
	/**
	 * Every callback and every view update is posted through this handler, so ResultCallback
	 * methods and setBitmap run on the UI thread.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Three daemon threads decode images off the main thread and do not keep the process alive.
	 */
	private static final ExecutorService mImgExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "image-loader");
			t.setDaemon(true);
			return t;
		}
	});
	// 每个View最后一次请求的图片地址，列表复用时旧的结果不再显示
	private static final Map<View, String> mViewUrls = Collections.synchronizedMap(new WeakHashMap<View, String>());

	static {
		// Connect 10 s, read and write 30 s apply to every request, image fetches included.
		mClient.setConnectTimeout(10, TimeUnit.SECONDS);
		mClient.setReadTimeout(30, TimeUnit.SECONDS);
		mClient.setWriteTimeout(30, TimeUnit.SECONDS);
	}

	/**
	 * 系统属性rendavan.server设置时，用它替换地址的协议、主机和端口，路径和参数不变；
	 * 否则http地址改走https，地址里的token不以明文传输
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("rendavan.server");
		if (url == null || server == null || server.length() == 0) {
			return url != null && url.startsWith("http://") ? "https://" + url.substring(7) : url;
		}
		int start = url.indexOf("://");
		if (start < 0) {
			// A url without a scheme is returned unchanged even when an override is set.
			return url;
		}
		int end = start + 3;
		while (end < url.length() && "/?#".indexOf(url.charAt(end)) < 0) {
			end++;
		}
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + url.substring(end);
	}

	/**
	 * All four request helpers pass the address through serverUrl and hand the builder to deliver,
	 * which builds, sends and reports the result.
	 */
	public static <T> void getAsyn(String url, ResultCallback<T> callback) {
		deliver(new Request.Builder().url(serverUrl(url)), callback);
	}

	public static <T> void postJson(String url, String json, ResultCallback<T> callback) {
		// A null json is sent as an empty JSON body instead of failing.
		deliver(new Request.Builder().url(serverUrl(url)).post(RequestBody.create(JSON, json == null ? "" : json)), callback);
	}

	public static <T> void putJson(String url, String json, ResultCallback<T> callback) {
		deliver(new Request.Builder().url(serverUrl(url)).put(RequestBody.create(JSON, json == null ? "" : json)), callback);
	}

	/**
	 * 表单POST，没有表单参数
	 */
	public static <T> void postAsyn(String url, ResultCallback<T> callback) {
		// OkHttp requires a body for POST, so an empty form body is sent, and any parameters must
		// already be in url.
		deliver(new Request.Builder().url(serverUrl(url)).post(RequestBody.create(FORM, "")), callback);
	}

	private static <T> void deliver(final Request.Builder builder, final ResultCallback<T> callback) {
		final Request request;
		try {
			// build() throws on a malformed url; that goes to onError with a null request instead
			// of escaping to the caller.
			request = builder.build();
		} catch (Exception e) {
			sendError(null, e, callback);
			return;
		}
		mClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Request req, IOException e) {
				sendError(req, e, callback);
			}

			@Override
			public void onResponse(Response response) {
				try {
					// A non-success status closes the body to free the connection and becomes an
					// IOException, so callers see it in onError like a network failure.
					if (!response.isSuccessful()) {
						response.body().close();
						throw new IOException("HTTP " + response.code() + " " + request.urlString());
					}
					String body = response.body().string();
					Object result;
					// String callbacks get the raw body. Any other mType is parsed by Gson, and a
					// parse error lands in the catch and becomes onError.
					if (callback.mType == String.class) {
						result = body;
					} else {
						result = mGson.fromJson(body, callback.mType);
					}
					// Success is posted only after parsing finished, so onResponse never sees a
					// partial result.
					sendSuccess(result, callback);
				} catch (Exception e) {
					sendError(request, e, callback);
				}
			}
		});
	}

	private static <T> void sendError(final Request request, final Exception e, final ResultCallback<T> callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// request is null here when building the request failed.
				callback.onError(request, e);
			}
		});
	}

	private static <T> void sendSuccess(final Object result, final ResultCallback<T> callback) {
		mHandler.post(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				// The cast is unchecked: result was produced for mType, so it matches T as long as
				// mType and T agree.
				callback.onResponse((T) result);
			}
		});
	}

	/**
	 * 加载图片到ImageView，w、h不为0时缩放到该尺寸
	 */
	public static void displayAvatar(ImageView imageView, String url, int w, int h) {
		// Same path as displayPic; on an ImageView both set the image bitmap.
		displayImage(imageView, url, w, h);
	}

	/**
	 * 加载图片作为View的背景（ImageView则设置图片），w、h不为0时缩放到该尺寸
	 */
	public static void displayPic(View view, String url, int w, int h) {
		displayImage(view, url, w, h);
	}

	private static void displayImage(final View view, final String url, final int w, final int h) {
		// A null view or an empty url does nothing, and the view keeps its current image.
		if (view == null || url == null || url.length() == 0) {
			return;
		}
		// The size is part of the key, so the same url at another size counts as a different
		// request.
		final String key = url + "#" + w + "x" + h;
		// Recorded before loading starts, so the latest call for a view wins.
		mViewUrls.put(view, key);
		mImgExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bm = null;
				try {
					bm = loadBitmap(url, w, h);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bm;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Example: a recycled row asks for A, then B; A finishes after B was
						// recorded, the keys differ, and A is dropped. A null bitmap from a
						// failure leaves the view as it was.
						if (result != null && key.equals(mViewUrls.get(view))) {
							setBitmap(view, result);
						}
					}
				});
			}
		});
	}

	/**
	 * 网络图片通过同一个client获取，本地图片（文件路径或file://）直接读取
	 */
	private static Bitmap loadBitmap(String url, int w, int h) throws IOException {
		Bitmap bm;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// Runs synchronously, since this already executes on an image thread.
			Response response = mClient.newCall(new Request.Builder().url(serverUrl(url)).build()).execute();
			if (!response.isSuccessful()) {
				response.body().close();
				return null;
			}
			byte[] bytes = response.body().bytes();
			bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} else {
			String path = url.startsWith("file://") ? url.substring(7) : url;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// 本地大图按采样率缩小读取
			int max = Math.max(Math.max(w, h), 480);
			options.inSampleSize = 1;
			while (options.outWidth / (options.inSampleSize * 2) >= max
					&& options.outHeight / (options.inSampleSize * 2) >= max) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			bm = BitmapFactory.decodeFile(path, options);
		}
		// Scales only when both w and h are positive. Network images are decoded at full size
		// first, then scaled.
		if (bm != null && w > 0 && h > 0) {
			bm = Bitmap.createScaledBitmap(bm, w, h, true);
		}
		return bm;
	}

	@SuppressWarnings("deprecation")
	private static void setBitmap(View view, Bitmap bm) {
		// An ImageView gets the bitmap as its image; any other View gets it as its background
		// through the deprecated setter.
		if (view instanceof ImageView) {
			((ImageView) view).setImageBitmap(bm);
		} else {
			view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bm));
		}
	}
}
