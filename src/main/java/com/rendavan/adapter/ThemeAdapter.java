/*
 * Shows ThemeDetailEntity items as cells with an image, a name and a followed highlight, in one of
 * three modes set by the constructor. In plain mode, tapping a cell opens ThemeActivity for that
 * theme. In follow mode, a tap flips the theme's followed flag in place and adds it to or removes
 * it from selectThemes, which the host reads through getSelectThemes. Search mode uses a different
 * row layout and, with hasFollowed set, highlights every theme. Images load asynchronously through
 * Universal Image Loader and are resized when they finish.
 */
package com.rendavan.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

@SuppressLint({"InflateParams", "NewApi"})
public class ThemeAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater layoutInflater;
	
	private List<ThemeDetailEntity> themes;
	// Starts empty and holds only themes switched on in follow mode here. A theme that was already
	// followed is not in it unless it is toggled off and on again.
	private List<ThemeDetailEntity> selectThemes = new ArrayList<ThemeDetailEntity>();
	// Width and height both come from theme_pic_size1, so the icons are square.
	private int childImgW;
	private int childImgH;
	private boolean isFollow;
	private boolean isSearch;
	private boolean hasFollowed;
	
	public ThemeAdapter(List<ThemeDetailEntity> themes, Context context) {
		this.themes = themes;
		this.mContext = context;
		this.layoutInflater = LayoutInflater.from(mContext);
		this.childImgW = (int)context.getResources().getDimension(R.dimen.theme_pic_size1);
		this.childImgH = (int)context.getResources().getDimension(R.dimen.theme_pic_size1);
	}
	
	public ThemeAdapter(List<ThemeDetailEntity> themes, Context context, boolean isFollow) {
		this(themes, context);
		this.isFollow = isFollow;
	}
	
	public ThemeAdapter(List<ThemeDetailEntity> themes, Context context, boolean hasFollowed, boolean isSearch) {
		// Chains with isFollow false, so in search mode a tap always opens the theme screen
		// instead of toggling.
		this(themes, context, false);
		this.isSearch = isSearch;
		this.hasFollowed = hasFollowed;
	}

	@Override
	public int getCount() {
		return themes.size();
	}

	@Override
	public Object getItem(int position) {
		return themes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThemeView themeView;
		
		if(convertView == null){
			themeView = new ThemeView();
			if(isSearch){
				convertView = layoutInflater.inflate(R.layout.theme_child2, null);
			}else{
				convertView = layoutInflater.inflate(R.layout.theme_child, null);
			}
			themeView.themeName = (TextView)convertView.findViewById(R.id.theme_name);
			themeView.themeImg = (ImageView)convertView.findViewById(R.id.theme_img);
			themeView.themeBg = (ImageView)convertView.findViewById(R.id.theme_mask_img);
			convertView.setTag(themeView);
		}else{
			themeView = (ThemeView) convertView.getTag();
		}
		
		final ThemeDetailEntity theme = themes.get(position);
		// Uses the theme_pic drawable while loading and after a failure, and caches in memory and
		// on disk. RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.theme_pic)
				.showImageOnFail(R.drawable.theme_pic)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		ImageLoader.getInstance().displayImage(theme.getImage(), themeView.themeImg, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				ImageView iv = (ImageView)view;
				// Replaces the loaded bitmap with the result of MethodUtil.getIconBitmap sized to
				// childImgW by childImgH.
				iv.setImageBitmap(MethodUtil.getIconBitmap(loadedImage, childImgW, childImgH));
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		
		themeView.themeName.setText(theme.getTitle());
		// A cell is highlighted if its entity flag is 1 or the adapter was built with hasFollowed
		// set.
		if(theme.getHasFollowed() == 1 || hasFollowed){
			themeView.themeName.setTextColor(ContextCompat.getColor(mContext, R.color.orange_2));
			themeView.themeBg.setImageResource(R.drawable.theme_select_pic_bg);
		}else{
			themeView.themeBg.setImageResource(R.drawable.theme_pic_bg);
			themeView.themeName.setTextColor(ContextCompat.getColor(mContext, R.color.text_black));
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ImageView bg = (ImageView)view.findViewById(R.id.theme_mask_img);
				TextView nameView = (TextView)view.findViewById(R.id.theme_name);
				// Follow mode updates the views, the entity and selectThemes directly, without
				// notifyDataSetChanged. Because the entity flag also changes, a recycled cell
				// redraws with the right state.
				if(isFollow){
					if(theme.getHasFollowed() == 1){
						bg.setImageResource(R.drawable.theme_pic_bg);
						nameView.setTextColor(ContextCompat.getColor(mContext, R.color.text_black));
						// The mask's tag is set to "1" when selected and cleared to null when
						// deselected.
						bg.setTag(null);
						theme.setHasFollowed(0);
						selectThemes.remove(theme);
					}else{
						bg.setImageResource(R.drawable.theme_select_pic_bg);
						nameView.setTextColor(ContextCompat.getColor(mContext, R.color.orange_2));
						bg.setTag("1");
						theme.setHasFollowed(1);
						selectThemes.add(theme);
					}
				}else{
					Intent intent=new Intent(mContext,ThemeActivity.class);
					intent.putExtra("themeId", theme.getId());
					intent.putExtra("themeName", theme.getTitle());
					mContext.startActivity(intent);
				}
			}
		});
		
		
		return convertView;
	}
	
	private class ThemeView {
		public TextView themeName;
		public ImageView themeImg;
		public ImageView themeBg;
	}
	
	
	public List<ThemeDetailEntity> getThemes(){
		return this.themes;
	}
	
	public void setThemes(List<ThemeDetailEntity> themes){
		// Only replaces the reference; the caller must call notifyDataSetChanged for the cells to
		// redraw.
		this.themes = themes;
	}
	
	public List<ThemeDetailEntity> getSelectThemes(){
		return this.selectThemes;
	}

}
