/*
 * Runs once when the process starts. It sets up the shared ImageLoader with a downloader that
 * rewrites every network image address through OkHttpClientService.serverUrl, then initialises
 * EMChat and registers with MiPushClient.
 */
package com.rendavan.home.activity;

import android.app.Application;
import android.content.Context;

import com.easemob.chat.EMChat;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.rendavan.http.OkHttpClientService;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;
import java.io.InputStream;

/**
 * 应用启动时的一次性初始化：图片加载器和聊天服务
 */
public class RendaVanApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader refuses to display before init, so it is configured here, ahead of any
		// screen.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.imageDownloader(new ServerImageDownloader(this)).build());
		EMChat.getInstance().init(this);
		MiPushClient.registerPush(this, "YOUR_MIPUSH_APP_ID", "YOUR_MIPUSH_APP_KEY");
	}

	/** 网络图片和接口走同一个服务器设置 */
	private static class ServerImageDownloader extends BaseImageDownloader {

		ServerImageDownloader(Context context) {
			super(context);
		}

		@Override
		protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
			// Only the address changes and the fetch still uses BaseImageDownloader, so the https
			// rewrite or server override from serverUrl also applies to images.
			return super.getStreamFromNetwork(OkHttpClientService.serverUrl(imageUri), extra);
		}
	}
}
