/*
 * Renders campaign posts as list rows and handles likes on them. getView fills a recycled row
 * holder with title, emoji-parsed content (shortened to fit), time, theme, counters and a grid of
 * up to three images per row; taps open the image pager, theme page or detail screen. A like tap
 * changes the Campaign and the row at once, stores the campaign, action type, id and tapped view
 * in adapter fields, then runs greatRun, which sends the request and undoes the change if it
 * fails. updateItem lets a caller redraw the counters of one visible row after its Campaign has
 * changed.
 */
package com.rendavan.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.InputFilter;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CardDetailActivity;
import com.rendavan.activity.brooderbox.ImagePagerActivity;
import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.entity.Campaign;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.bumptech.glide.Glide;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

public class CampaignAdapter extends BaseAdapter{

	private Context mContext;
	
	private List<Campaign> mList;
	
	/**
	 * Pixel margin from a dimension resource; image widths are reduced by twice this value and it
	 * sets the gaps between grid cells.
	 */
	private int marginBg;
	
	private int margin;
	
	private TextView mToastTextView;
	
	private Toast mToast;
	
	private Animation mAnimation;
	
	/**
	 * mCampaign, type, id and greatView are written by the like click handler just before greatRun
	 * runs, and are read by greatRun and its callbacks.
	 */
	private Campaign mCampaign;
	
	private int type;
	
	private int id;
	
	public CampaignAdapter(Context context, List<Campaign> list){
		this.mContext = context;
		this.mList = list;
		this.marginBg = (int) context.getResources().getDimension(R.dimen.card_img_bg_margin);
		this.margin = (int) context.getResources().getDimension(R.dimen.card_margin_left);
		this.mToast = MethodUtil.getToast(context);
		this.mToastTextView = (TextView)this.mToast.getView().findViewById(R.id.toast_text);
		this.mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.show_one);
	}
	
	@Override
	public int getCount() {
		// Returns 0 for both a null and an empty list, so the list view shows no rows instead of
		// failing.
		return mList != null && mList.size() != 0 ? mList.size() : 0;
	}

	@Override
	public Campaign getItem(int position) {
		return mList != null && mList.size() != 0 ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Refreshes the like and comment counters and the like icon of one row without rebuilding the
	 * list; rows that are not on screen are left alone.
	 */
	public void updateItem(int index, LoadingListView listView){
		int position = index;
		Campaign card = getItem(index);
		int praiseCount = card.getPraiseCount();
		int commentCount = card.getCommentCount();
        /**第一个可见的位置**/
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        // Turns the data index into a child index: index minus first visible position plus header
        // count, e.g. index 7, first visible 5, one header gives child 3.
        position -= firstVisiblePosition-listView.getHeaderViewsCount();
        /**得到要更新的item的View**/
        View view = listView.getChildAt(position);
        // getChildAt returns null when the row is scrolled off screen, so nothing is updated then.
        if(view != null){
            TextView greatTextView = (TextView) view.findViewById(R.id.great_total);
            TextView replyTextView = (TextView) view.findViewById(R.id.reply_total);
            ImageView greatImgView = (ImageView) view.findViewById(R.id.great_img);
            if(greatTextView != null){
            	greatTextView.setText(MethodUtil.getTotal(praiseCount));
            }
            if(replyTextView != null){
            	replyTextView.setText(MethodUtil.getTotal(commentCount));
            }
            if(greatImgView != null){
            	if(card.getIsLike() == 1){
            		greatImgView.setImageResource(R.drawable.great_on);
				}else{
					greatImgView.setImageResource(R.drawable.great_off);
				}
            }
        }
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CampaignView cardView;
		// Builds the holder once per new row view and stores it as the view's tag; recycled views
		// reuse it, so every field below must be reset for each position.
		if (convertView == null) {
			cardView = new CampaignView();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.campaign_child, null);
			cardView.campaignTypeView = (TextView) convertView.findViewById(R.id.campaign_type);
			cardView.campaignTitleView = (TextView) convertView.findViewById(R.id.campaign_title);
			cardView.campaignContentView = (TextView) convertView.findViewById(R.id.campaign_content);
			cardView.themeView = (TextView) convertView.findViewById(R.id.label_name);
			cardView.timeView = (TextView) convertView.findViewById(R.id.time);
			cardView.imageLayout = (LinearLayout) convertView.findViewById(R.id.campaign_img_layout);
			cardView.oneText = (TextView) convertView.findViewById(R.id.tv_one);
			cardView.topLine = convertView.findViewById(R.id.top_line);
			
			cardView.commentView = convertView.findViewById(R.id.reply_layout);
			cardView.praiseView = convertView.findViewById(R.id.great_layout);
			cardView.commentCountView  = (TextView) convertView.findViewById(R.id.reply_total);
			cardView.praiseCountView  = (TextView) convertView.findViewById(R.id.great_total);
			cardView.praiseImgView  = (ImageView) convertView.findViewById(R.id.great_img);
			
			cardView.themeLayout = convertView.findViewById(R.id.theme_layout);
			convertView.setTag(cardView);
		} else {
			cardView = (CampaignView) convertView.getTag();
		}
		
		final Campaign campaign = mList.get(position);
		cardView.campaignTypeView.setText("【"+campaign.getActivityTitle()+"】");
		cardView.campaignTitleView.setText(campaign.getTitle());
		// Sets the full text first, so the view's text length is known before deciding whether to
		// shorten it.
		String contentStr = MethodUtil.getHtmlStr(campaign.getContent());
		SpannableString spannableString = ParseEmojiMsgUtil.getExpressionString(mContext, contentStr, "", "", R.color.orange);
		cardView.campaignContentView.setText(spannableString);
		// If the raw text is longer than the text now in the view, it is cut to that length and
		// "..." is added; a "[" left without a closing "]" is dropped along with what follows,
		// e.g. "hi [sm..." becomes "hi ...".
		if(contentStr.length() > cardView.campaignContentView.length()){
			contentStr = contentStr.substring(0, cardView.campaignContentView.length()) + "...";
			if(contentStr.lastIndexOf("[") > contentStr.lastIndexOf("]")){
				contentStr = contentStr.substring(0,contentStr.lastIndexOf("["))+"...";
			}
			// The length filter is set to the shortened length so the view does not take more
			// characters than the shortened text.
			cardView.campaignContentView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(contentStr.length()) });
			spannableString = ParseEmojiMsgUtil.getExpressionString(mContext, contentStr, "", "", R.color.orange);
			cardView.campaignContentView.setText(spannableString);
		}
		cardView.timeView.setText(MethodUtil.getLetterTime(campaign.getStartTime()));
		cardView.commentCountView.setText(MethodUtil.getTotal(campaign.getCommentCount()));
		cardView.praiseCountView.setText(MethodUtil.getTotal(campaign.getPraiseCount()));
		cardView.themeView.setText(campaign.getTheme().getTitle());
		// With no images the grid is hidden; otherwise it is emptied first, since a recycled row
		// still holds the previous item's images.
		if(campaign.getImgs().size() == 0){
			cardView.imageLayout.setVisibility(View.GONE);
		}else{
			cardView.imageLayout.setVisibility(View.VISIBLE);
			cardView.imageLayout.removeAllViews();
			WindowManager wm = ((Activity) mContext).getWindowManager();
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			int width = outMetrics.widthPixels;
			// images per row
			int maxSize = campaign.getImgs().size()==4 ? 2 : (campaign.getImgs().size()>2 && campaign.getImgs().size()!=4) ? 3 : campaign.getImgs().size();
			// Example: screen 1080 px, margin 30, three per row gives itemWidth (1080-60)/3 = 340,
			// and imgWidth is 340 minus twice marginBg.
			int itemWidth = (width - margin * 2) / maxSize;
			int imgWidth = itemWidth - marginBg * 2;
			int size = campaign.getImgs().size();
			// All click listeners of this row share this list; by the time a tap happens the loop
			// has filled it with every URL, so the pager gets the whole set and the tapped index.
			ArrayList<String> imageUrls = new ArrayList<String>();
			LinearLayout imgLayout = null;
			for (int i = 0; i < size; i++) {
				LinearLayout.LayoutParams params;
				if(campaign.getImgs().size() > 1){
					params = new LinearLayout.LayoutParams(imgWidth,imgWidth);
				}else{
					// A single image is drawn square at 60% of the width between the margins, e.g.
					// 0.6 * 1020 = 612 px.
					imgWidth = (int) ((width-margin*2)*0.6);
					params = new LinearLayout.LayoutParams(imgWidth,imgWidth);
				}
				// A new row layout starts at every multiple of maxSize and the finished one is
				// added to the grid; the last row is added after its final image, e.g. five images
				// give rows 0-2 and 3-4.
				if(i == 0){
					imgLayout = new LinearLayout(mContext);
				}else if(i % maxSize == 0){
					cardView.imageLayout.addView(imgLayout);
					imgLayout = new LinearLayout(mContext);
				}
				View view = LayoutInflater.from(mContext).inflate(R.layout.card_img_child, null);
				String imgUrl = campaign.getImgs().get(i).getPath();
				ImageView imgView = (ImageView) view.findViewById(R.id.card_img);
				imgView.setAdjustViewBounds(true);
				imgView.setMaxWidth(imgWidth);
				imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				int marginSize = 1;
				if(maxSize == 3){
					marginSize = 2;
				}else if(maxSize == 2){
					marginSize = 1;
				}
				// First cell in a row gets a left margin and a wider right gap, last cell gets the
				// wider gap on its left, middle cells have no side margins; the gap is doubled
				// when there are three per row.
				if(i % maxSize == 0){
					params.setMargins(marginBg, marginBg, marginBg*marginSize, marginBg*2);
				}else if(i % maxSize == maxSize-1){
					params.setMargins(marginBg*marginSize, marginBg, 0, marginBg*2);
				}else{
					params.setMargins(0, marginBg, 0, marginBg*2);
				}
				imgView.setLayoutParams(params);
				// Any path that does not begin with "http:" gets the base address put in front.
				if(imgUrl.indexOf("http:") != 0){
					imgUrl = "http://app.example/am-v30/"+imgUrl;
	            }
				imageUrls.add(imgUrl);
				final int imageIndex = i;
				imgView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mContext, ImagePagerActivity.class);
						intent.putExtra("image_urls", imageUrls);
						intent.putExtra("image_index", imageIndex);
						mContext.startActivity(intent);
						((Activity) mContext).overridePendingTransition(R.anim.img_out, R.anim.img_in);
					}
				});
				// Loads the image scaled and cropped to the cell size, with a plain colour while
				// loading and on error.
				Glide.with(mContext)
					.load(imgUrl)
					.placeholder(R.color.card_list_line_color)
					.centerCrop()
					.error(R.color.card_list_line_color)
					.override(imgWidth, imgWidth)
					.into(imgView);
				if(campaign.getImgs().size()==1){
					cardView.imageLayout.setGravity(Gravity.LEFT);
				}else{
					cardView.imageLayout.setGravity(Gravity.CENTER);
				}
				imgLayout.addView(view);
				if(i == size-1){
					cardView.imageLayout.addView(imgLayout);
				}
			}
		}
		
		cardView.themeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ThemeActivity.class);
				intent.putExtra("themeId", campaign.getTheme().getId());
				intent.putExtra("themeName", campaign.getTheme().getTitle());
				mContext.startActivity(intent);
			}
		});

		// The floating "+1" view is kept as the like button's tag so the click handler can find it
		// through the clicked view.
		cardView.praiseView.setTag(cardView.oneText);
		cardView.praiseView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Users who are not logged in or are frozen only see a toast; no state changes and
				// no request is sent.
				if(MethodUtil.user == null){
					mToastTextView.setText(R.string.great_hint_text);
					mToast.show();
				}else if(MethodUtil.user != null && MethodUtil.isFreeze()){
					MethodUtil.showFreezeToast(mToastTextView, mToast, mContext);
				}else{
					TextView greatTotal = (TextView) v.findViewById(R.id.great_total);
					ImageView greatImg = (ImageView) v.findViewById(R.id.great_img);
					TextView  tv_one = (TextView) v.getTag();
					mCampaign = campaign;
					String total = "";
					// Updates the campaign and icon before the request: type 1 likes and adds one,
					// type 3 unlikes and takes one away; greatRun undoes this if the request
					// fails.
					if (campaign.getIsLike() == 0) {
						type = 1;
						mCampaign.setIsLike(1);
						mCampaign.setPraiseCount(mCampaign.getPraiseCount() + 1);
						greatImg.setImageResource(R.drawable.great_on);
						tv_one.setVisibility(View.VISIBLE);
						tv_one.startAnimation(mAnimation);
					} else {
						type = 3;
						mCampaign.setIsLike(0);
						mCampaign.setPraiseCount(mCampaign.getPraiseCount() - 1);
						greatImg.setImageResource(R.drawable.great_off);
					}
					total = MethodUtil.getTotal(mCampaign.getPraiseCount());
					greatTotal.setText(total);
					id = campaign.getId();
					greatView = v;
					// Runs on the UI thread right away; the request itself is asynchronous.
					greatRun.run();
					// Hides the "+1" view one second after it was shown with the animation.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							tv_one.setVisibility(View.GONE);
						}
					}, 1000);
				}
				
			}
		});
		
		// Tapping the row opens the detail screen for a result, passing the position so the caller
		// can find the item afterwards.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, CardDetailActivity.class);
				intent.putExtra("cardId", campaign.getId());
				intent.putExtra("cardDate", campaign.getStartTime());
				intent.putExtra("position", position);
				((Activity)mContext).startActivityForResult(intent, 0);
			}
		});
		
		// The divider above the row is hidden only for the first row.
		if(position == 0){
			cardView.topLine.setVisibility(View.GONE);
		}else{
			cardView.topLine.setVisibility(View.VISIBLE);
		}
		
		if(campaign.getIsLike() == 1){
			cardView.praiseImgView.setImageResource(R.drawable.great_on);
		}else{
			cardView.praiseImgView.setImageResource(R.drawable.great_off);
		}
				
		return convertView;
	}
	
	/**
	 * Holds the row's child views so getView does not look them up again for recycled rows.
	 */
	private class CampaignView {
		public TextView campaignTypeView, campaignTitleView, campaignContentView, themeView, timeView, commentCountView, praiseCountView, oneText;
		public View topLine, praiseView, commentView, themeLayout;
		public ImageView praiseImgView;
		public LinearLayout imageLayout;
	}
	
	public List<Campaign> getList() {
		return mList;
	}

	/**
	 * Only replaces the reference; the caller must call notifyDataSetChanged for the list to
	 * redraw.
	 */
	public void setList(List<Campaign> list) {
		this.mList = list;
	}

	/**
	 * type 1为点赞 3为取消点赞
	 */
	
	private Runnable greatRun = new Runnable() {

		// Sends a GET to api/ActTopic/{id}/{type}/{token} under the base address, using the fields
		// set by the like click handler.
		@Override
		public void run() {
			OkHttpClientService.getAsyn("http://app.example/am-v30/"+"api/ActTopic/"+id+"/"	+type+"/"+MethodUtil.user.getToken(), new ResultCallback<ResponseObject>(){
				@Override
				public void onError(Request request, Exception e) {
					TextView greatTextView = (TextView) greatView.findViewById(R.id.great_total);
					ImageView greatImgView = (ImageView) greatView.findViewById(R.id.great_img);
					int praiseStr = Integer.valueOf(greatTextView.getText().toString());
					if(type == 3){
						praiseStr = praiseStr + 1;
						greatTextView.setText(praiseStr + "");
						greatImgView.setImageResource(R.drawable.great_on);
						mCampaign.setIsLike(1);
					}else{
						praiseStr = praiseStr - 1;
						greatTextView.setText(praiseStr + "");
						greatImgView.setImageResource(R.drawable.great_off);
						mCampaign.setIsLike(0);
					}
					mCampaign.setPraiseCount(praiseStr);
				}
				@Override
				public void onResponse(ResponseObject response) {
					// On success only a toast is shown, with different text for unlike and like;
					// the row already shows the new state.
					if (response.getResponse().isSuccess()) {
						if(type == 3){
							mToastTextView.setText("啊嘞？");
						}else{
							mToastTextView.setText("阿里嘎多");
						}
						mToast.show();
					} else {
						// A reply that is not a success is undone the same way as a network error,
						// using the number shown in the row as the base.
						TextView greatTextView = (TextView) greatView.findViewById(R.id.great_total);
						ImageView greatImgView = (ImageView) greatView.findViewById(R.id.great_img);
						int praiseStr = Integer.valueOf(greatTextView.getText().toString());
						if(type == 3){
							praiseStr = praiseStr + 1;
							greatTextView.setText(praiseStr + "");
							greatImgView.setImageResource(R.drawable.great_on);
							mCampaign.setIsLike(1);
						}else{
							praiseStr = praiseStr - 1;
							greatTextView.setText(praiseStr + "");
							greatImgView.setImageResource(R.drawable.great_off);
							mCampaign.setIsLike(0);
						}
						mCampaign.setPraiseCount(praiseStr);
					}
				}
				
			});
		}
	};
	
	/**
	 * The like button view from the last tap; the request callbacks find the counter and icon
	 * inside it.
	 */
	private View greatView;
	
}
