/*
 * Crop screen for an avatar. It decodes the file named by the path extra into a CutImageLayout.
 * The confirm button writes the layout's clip() result as a JPEG into the app cache and returns
 * its absolute path under crop_image with RESULT_OK. A write failure shows a toast and keeps the
 * screen open; back returns without a result.
 */
package com.rendavan.activity.personal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CutImageLayout;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 裁剪头像：返回裁剪后图片的路径 crop_image
 */
public class CutImageActivity extends Activity implements View.OnClickListener {

	private String mPageName = "CutImageActivity";
	private CutImageLayout mCutImageLayout;
	private Toast toast;
	private TextView toastText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cut_image_layout);

		((TextView) findViewById(R.id.rendavan_header_name)).setText("裁剪头像");
		findViewById(R.id.back).setOnClickListener(this);
		TextView functionName = (TextView) findViewById(R.id.function_name);
		functionName.setText("确定");
		findViewById(R.id.function_layout).setOnClickListener(this);

		toast = MethodUtil.getToast(this);
		toastText = (TextView) toast.getView().findViewById(R.id.toast_text);

		mCutImageLayout = (CutImageLayout) findViewById(R.id.cut_image);
		// decodeFile decodes the image at full size, and a missing path or undecodable file gives
		// a null bitmap.
		mCutImageLayout.setImageBitmap(BitmapFactory.decodeFile(getIntent().getStringExtra("path")));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.function_layout:
			// The file name is fixed, so each confirmation overwrites the previous crop.
			File file = new File(getCacheDir(), "crop_image.jpg");
			try {
				FileOutputStream out = new FileOutputStream(file);
				// Quality 100 is the highest JPEG setting, so the crop loses as little detail as
				// JPEG allows.
				mCutImageLayout.clip().compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (IOException e) {
				toastText.setText("头像保存失败");
				toast.show();
				// Returning here skips setResult, so the caller gets no path.
				return;
			}
			Intent intent = new Intent();
			intent.putExtra("crop_image", file.getAbsolutePath());
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}
}
