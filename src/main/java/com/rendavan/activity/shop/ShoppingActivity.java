/*
 * Hosts the shop's web page in a fragment. On first view creation it wipes leftover WebView
 * databases and cache folders, then configures the WebView. It shows an animated loading overlay
 * while pages load, then loads the shop URL with the current user's token. A ShopJsMethod object
 * is exposed to the page's JavaScript, and when the page asks for login it starts the login screen
 * for a result. onActivityResult then reports the outcome back to the page by calling its
 * isAppLogin function.
 */
package com.rendavan.activity.shop;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.rendavan.activity.shop.js.ShopJsMethod;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;

import java.io.File;

/**
 * 商城
 */
@SuppressLint({ "NewApi", "JavascriptInterface" })
public class ShoppingActivity  extends Fragment implements
		View.OnClickListener {
	
	private View view;
	private WebView mWebView;
	private View maskLayout;
	private ImageView mLoadingImg;
	private View mLoadingView;

	private static final String APP_CACAHE_DIRNAME = "/webcache";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and set up only once and then reused, so returning to this fragment
		// keeps the loaded page instead of building it again.
		if (view == null && inflater != null) {
			view = inflater.inflate(R.layout.shopping_layout, null);
			initView();
		}
		return view;
	}
	
	

	public void initView() {
		// Cache clearing runs before the WebView is set up, so old cache files are gone before the
		// first load; it uses getContext(), so the fragment must already be attached.
		clearWebViewCache();
		mWebView = (WebView) view.findViewById(R.id.web_view);
		maskLayout = view.findViewById(R.id.mask_layout);
		mLoadingImg = (ImageView) view.findViewById(R.id.loading_img);
		mLoadingView = view.findViewById(R.id.loading_layout);

		mLoadingImg.setImageResource(R.drawable.rf_anim);
		
		AnimationDrawable ad = (AnimationDrawable) mLoadingImg.getDrawable();
		ad.start();

		// 设置Web视图
		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(false);
		setting.setDisplayZoomControls(false);
		// LOAD_NO_CACHE fetches every page from the network, which together with the clearing
		// above keeps stale shop pages from showing.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// 启用数据库
		mWebView.getSettings().setDatabaseEnabled(true);

		// 设置定位的数据库路径
		String cacheDirPath = getContext().getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME;
		mWebView.getSettings().setGeolocationDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);// 设置 Application Caches 缓存目录
		mWebView.getSettings().setAppCacheEnabled(true);// 开启 Application Caches功能

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The overlay hides only at 100 percent; any lower value, e.g. 40, shows it again.
				if (newProgress == 100) {
					maskLayout.setVisibility(View.GONE);
					mLoadingView.setVisibility(View.GONE);
				} else {
					maskLayout.setVisibility(View.VISIBLE);
					mLoadingView.setVisibility(View.VISIBLE);
				}
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				maskLayout.setVisibility(View.VISIBLE);
				mLoadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				maskLayout.setVisibility(View.GONE);
				mLoadingView.setVisibility(View.GONE);
			}
		});

		// Passing this fragment makes login started from the page return its result to
		// onActivityResult here rather than only to the hosting Activity.
		mWebView.addJavascriptInterface(new ShopJsMethod(getContext(),this), "rendavan");

		// With no logged-in user the token stays empty, so the URL ends in token= with no value.
		String token = "";
		if (MethodUtil.user != null) {
			token = MethodUtil.user.getToken();
		}
		
		mWebView.loadUrl(OkHttpClientService.serverUrl("http://shop.example:9999/mobile?token=" + token));
	}

	/**
	 * webview清除缓存
	 */
	public void clearWebViewCache() {

		try {
			getContext().deleteDatabase("webview.db");
			getContext().deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// WebView 缓存文件
		File appCacheDir = new File(getContext().getFilesDir().getAbsolutePath() + APP_CACAHE_DIRNAME);

		File webviewCacheDir = new File(getContext().getCacheDir().getAbsolutePath() + "/webviewCache");

		// 删除webview 缓存目录
		if (webviewCacheDir.exists()) {
			deleteFile(webviewCacheDir);
		}
		// 删除webview 缓存 缓存目录
		if (appCacheDir.exists()) {
			deleteFile(appCacheDir);
		}
	}

	/**
	 * 递归删除 文件/文件夹
	 * 
	 * @param file
	 */
	public void deleteFile(File file) {

		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				// Children are deleted recursively first because a directory that still holds
				// files cannot be removed.
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					this.deleteFile(files[i]);
				}
			}
			// Removes the directory once emptied; for a plain file this repeats the delete on an
			// already removed file.
			file.delete();
		}
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled login leaves the page unchanged.
		if (getActivity().RESULT_OK == resultCode) {
			switch (requestCode) {
			case ShopJsMethod.LOGIN_ACTIVTIY:
				// The login screen's js_login extra is passed to the page; 2 is used when no data
				// or extra comes back, giving isAppLogin(2).
				int type = 2;
				if (data != null) {
					type = data.getIntExtra("js_login", 2);
				}
				mWebView.loadUrl("javascript:isAppLogin(" + type + ")");
				break;

			default:
				break;
			}
		}
	}

}
