/*
 * Grid adapter for picking images for a post. Items with an empty path show a camera tile that
 * starts a capture activity writing to a numbered file on external storage; other items show a
 * thumbnail and a select mark. The selection lives in the static lists Bimp.tempSelectBitmap and
 * Bimp.drr, which other screens share, while selectDataList tracks what was picked in this
 * adapter. toggle enforces the limit and reports the count through TextCallback. Tapping a
 * thumbnail opens GridImagePagerActivity for a result, and setSelectTotal must be called
 * afterwards to drop items deselected there.
 */
package com.rendavan.activity.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.rendavan.entity.ImageItem;
import com.rendavan.home.activity.R;
import com.rendavan.util.Bimp;
import com.rendavan.util.MethodUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 选择图片的表格：路径为空的一项是拍照；点右上角选中或取消（共享在Bimp中），点图片进入大图浏览
 */
public class ImageGridAdapter extends BaseAdapter {
	/**
	 * 拍照临时文件的序号，文件为 INDEX + "clip_temp.jpg"
	 */
	public static int INDEX = 0;
	/**
	 * number为0时最多选9张，否则只能选1张
	 */
	private static final int MAX_SELECT = 9;
	/**
	 * Request codes for startActivityForResult; the results arrive in the hosting activity, so its
	 * onActivityResult must use these same values.
	 */
	private static final int GRID_IMAGE_PAGE = 1;
	private static final int CAMERA_WITH_DATA = 2;

	private Context mContext;
	private List<ImageItem> dataList;
	private Handler mHandler;
	private int number;
	private TextCallback textCallback;
	// 在本页新选中的图片
	private List<ImageItem> selectDataList = new ArrayList<ImageItem>();

	public ImageGridAdapter(Context context, List<ImageItem> dataList, Handler handler, int number) {
		this.mContext = context;
		// A null list becomes an empty one, so getCount and getItem work on an empty grid.
		this.dataList = dataList != null ? dataList : new ArrayList<ImageItem>();
		// This handler receives message 0 when the selection limit is reached.
		this.mHandler = handler;
		this.number = number;
	}

	public void setTextCallback(TextCallback listener) {
		textCallback = listener;
	}

	/**
	 * 本页选中的图片路径
	 */
	public Collection<String> getList() {
		// A new list is built on every call, so callers can change it without affecting the
		// selection.
		List<String> list = new ArrayList<String>();
		for (ImageItem item : selectDataList) {
			list.add(item.imagePath);
		}
		return list;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ImageItem> getSelectDataList() {
		return selectDataList;
	}

	/**
	 * 大图浏览中可能取消了选择：去掉已不在Bimp.tempSelectBitmap中的图片，并通知选中总数
	 */
	public void setSelectTotal() {
		// retainAll matches with equals, so an item stays only if Bimp.tempSelectBitmap still
		// holds an equal ImageItem.
		selectDataList.retainAll(Bimp.tempSelectBitmap);
		if (textCallback != null) {
			textCallback.onListen(Bimp.tempSelectBitmap.size());
		}
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are recycled, so both branches below set the select mark's visibility and the
		// listeners again instead of relying on the inflated state.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.image_grid_item, parent, false);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_image);
		ImageView selectView = (ImageView) convertView.findViewById(R.id.grid_select);
		final ImageItem item = dataList.get(position);
		if (TextUtils.isEmpty(item.imagePath)) {
			// 拍照
			imageView.setImageResource(R.drawable.icon_addpic_unfocused);
			selectView.setVisibility(View.GONE);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// INDEX is read when the tile is tapped, so whatever handles CAMERA_WITH_DATA
					// must use the same INDEX to find the captured file.
					File file = new File(Environment.getExternalStorageDirectory(), INDEX + "clip_temp.jpg");
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
					((Activity) mContext).startActivityForResult(intent, CAMERA_WITH_DATA);
				}
			});
			return convertView;
		}
		MethodUtil.setImgBitmap(imageView, item.imagePath, R.drawable.default_pic);
		selectView.setVisibility(View.VISIBLE);
		// The mark reflects the shared selection, so items picked on another screen also show as
		// selected.
		selectView.setImageResource(Bimp.tempSelectBitmap.contains(item) ? R.drawable.icon_data_select : R.drawable.no_select_round_bg);
		selectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle(item);
			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GridImagePagerActivity.class);
				// The viewer receives a copy of every address in Bimp.allImageUrls, not only the
				// selected ones.
				intent.putStringArrayListExtra(GridImagePagerActivity.EXTRA_IMAGE_URLS, new ArrayList<String>(Bimp.allImageUrls));
				// indexOf returns -1 when the item is not in Bimp.tempAllBitmap, and max clamps
				// that to the first page.
				intent.putExtra(GridImagePagerActivity.EXTRA_IMAGE_INDEX, Math.max(Bimp.tempAllBitmap.indexOf(item), 0));
				// Passes the limit mode on, so the viewer can apply the same one-or-nine rule.
				intent.putExtra("number", number);
				((Activity) mContext).startActivityForResult(intent, GRID_IMAGE_PAGE);
			}
		});
		return convertView;
	}

	/**
	 * 选中或取消一张图片；已到上限时发消息0给Handler
	 */
	private void toggle(ImageItem item) {
		// Deselecting removes the item from all three lists, Bimp.tempSelectBitmap, Bimp.drr and
		// selectDataList, so they stay in step.
		if (Bimp.tempSelectBitmap.contains(item)) {
			Bimp.tempSelectBitmap.remove(item);
			Bimp.drr.remove(item.imagePath);
			selectDataList.remove(item);
		} else {
			// number 0 allows 9 selections and any other value allows 1; with 9 already selected
			// and number 0, a tenth tap sends message 0 and changes nothing.
			if (Bimp.tempSelectBitmap.size() >= (number == 0 ? MAX_SELECT : 1)) {
				mHandler.sendEmptyMessage(0);
				return;
			}
			Bimp.tempSelectBitmap.add(item);
			Bimp.drr.add(item.imagePath);
			selectDataList.add(item);
		}
		if (textCallback != null) {
			textCallback.onListen(Bimp.tempSelectBitmap.size());
		}
		// Redraws so the select marks change; the count has already been reported above.
		notifyDataSetChanged();
	}

	/**
	 * The count passed is the size of the shared Bimp selection, not only what was picked in this
	 * adapter.
	 */
	public interface TextCallback {
		void onListen(int count);
	}
}
