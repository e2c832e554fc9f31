/*
 * Feeds a list in one of two modes chosen by isComment: the comment thread under a card, or a
 * plain list of users. getCount, getItem and getView all read that flag, so setComment and the
 * matching setList or setUserList must be called before the list is drawn. setCard must also be
 * called before any reply or "more replies" tap, because those handlers read the card's title,
 * author and image. A comment row shows author, level badge, time, floor number, up to two inline
 * replies and at most one image. Taps lead to login, a frozen-account toast, the reply screen, an
 * author page or an image pager.
 */
package com.rendavan.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.brooderbox.CommentDetailActivity;
import com.rendavan.activity.brooderbox.ImagePagerActivity;
import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.CommentEntity;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.util.IntegralStatusUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.HttpTextView;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint({ "UseSparseArrays", "InflateParams", "SimpleDateFormat" })
public class CommentsAdapter extends BaseAdapter {

	// Cast to Activity in the constructor and in several click handlers, so the adapter must be
	// built with an Activity context or a ClassCastException is thrown.
	private Context mContext;
	// Read only inside click handlers, to fill the title, author name and thumbnail extras sent to
	// the reply and detail screens.
	private CardDetailEntity card;
	// Rows used when isComment is true; replaced by setList without notifying the list, so callers
	// refresh it themselves.
	private List<CommentEntity> list;
	private LayoutInflater layoutInflater;
	// Mode switch: true renders comments from list, false renders users from userList.
	private boolean isComment;
	private List<UserEntity> userList;
	// Draft reply text and its timestamp, passed unchanged as the "comment" and "send_time" extras
	// so the reply screen can restore an unfinished reply.
	private String mOldComment;
	private long mSnedTime;

	// One shared toast and its text view, built once in the constructor and reused for the
	// frozen-account message on every tap.
	private Toast t;
	private TextView tv;
	private int cardId;
	
	// Pixel sizes resolved once from resources; detailImgW is the width every comment image is
	// laid out at.
	private int detailImgH, detailImgW, imgMarginBottom, mLongSize;

	public CommentsAdapter(Context context, List<CommentEntity> mlist, int cardId) {
		mContext = context;
		list = mlist;
		this.cardId = cardId;
		layoutInflater = LayoutInflater.from(context);
		DisplayMetrics metric = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metric);
		t = MethodUtil.getToast(mContext);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		detailImgH = (int)mContext.getResources().getDimension(R.dimen.detail_img_h);
		imgMarginBottom = (int)mContext.getResources().getDimension(R.dimen.five);
		// Image width is 60% of the screen width left after the comment padding. For example, a
		// 1080px screen with 80px padding gives (1080 - 80) * 0.6 = 600.
		detailImgW = (int)((metric.widthPixels - (int)mContext.getResources().getDimension(R.dimen.comment_img_padding)) * 0.6);
		mLongSize = (int)mContext.getResources().getDimension(R.dimen.comment_img_long_size);
	}

	@Override
	public int getCount() {
		// Counts whichever list the current mode uses; a null list in that mode yields 0 rows
		// rather than throwing.
		if(isComment ? list != null : userList != null) {
			return isComment ? list.size(): userList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns a CommentEntity or a UserEntity depending on the mode, or null when that mode's
		// list is unset; callers must cast to match.
		if(isComment ? list != null : userList != null) {
			return isComment ? list.get(position): userList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	// Maps full-width characters to their half-width forms. The ideographic space U+3000 becomes
	// an ASCII space, and U+FF01 to U+FF5E shift down by 65248; for example, full-width 'Ａ'
	// (65313) becomes 'A' (65). All other characters pass through unchanged.
	public String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	// View holder for user-mode rows; its class is also how getView tells a recycled user row from
	// a comment row.
	private class UsersView {
		public TextView name;
		public CircularImageView userImg;
	}

	// View holder for comment-mode rows, caching every child view looked up from the
	// comments_child layout.
	private class CommentsView {
		public View topCommentsLayout;

		public View commentsLine1;

		public ImageView commentsImg;
		public TextView commentsTime;

		public TextView commentsName;
		public HttpTextView commentsContext;
		
		public View commentLayout;
		
		public TextView replyNumTv, floorTextView;
		
		public LinearLayout imgLinearLayout;
		
		public View replyLine;
		public LinearLayout replyLayout;
		
		public TextView lvText;
		
		public View vipView;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(isComment) {
			// The list may hand back a row inflated in the other mode; its holder would have the
			// wrong type, so it is dropped and a fresh row is inflated.
			if (convertView != null
					&& convertView.getTag() != null
					&& convertView.getTag() instanceof UsersView){
				convertView = null;
			}
			CommentsView commentsView = null;
			if (convertView == null) {
				commentsView = new CommentsView();
				convertView = layoutInflater.inflate(R.layout.comments_child, null);
				commentsView.commentsLine1 = convertView.findViewById(R.id.comments_line1);
				commentsView.topCommentsLayout = convertView.findViewById(R.id.comments_top_layout);

				//用户图像和名称
				commentsView.commentsImg = (ImageView) convertView.findViewById(R.id.comments_picture);
				commentsView.commentsTime = (TextView) convertView.findViewById(R.id.comments_time);
				commentsView.commentsName = (TextView) convertView.findViewById(R.id.comments_name);
				//评论信息
				commentsView.commentsContext = (HttpTextView) convertView.findViewById(R.id.comments_context);
				
				commentsView.commentLayout = convertView.findViewById(R.id.comment_context_layout);
				
				commentsView.replyNumTv = (TextView)convertView.findViewById(R.id.reply_num);//更多回复数目
				
				commentsView.replyLine = convertView.findViewById(R.id.reply_line);
				commentsView.replyLayout = (LinearLayout)convertView.findViewById(R.id.reply_layout);
				
				commentsView.imgLinearLayout = (LinearLayout)convertView.findViewById(R.id.image_layout);
				
				commentsView.floorTextView = (TextView)convertView.findViewById(R.id.floor_num);
				
				commentsView.vipView = convertView.findViewById(R.id.vip_img);
				
				commentsView.lvText = (TextView)convertView.findViewById(R.id.lv_num_text);
				
				convertView.setTag(commentsView);
			}else{
				commentsView = (CommentsView) convertView.getTag();
			}
			final CommentEntity comment = list.get(position);
			// A null child list and an empty one both end with no reply views, no divider and no
			// "more" link; the replies container is always cleared first, because recycled rows
			// still hold the previous comment's replies.
			if(comment.getChildList() != null) {
				final CommentEntity comment1 = comment;
				commentsView.replyLayout.removeAllViews();
				if(comment.getChildList().size() > 0) {
					commentsView.replyLine.setVisibility(View.VISIBLE);
					// Only the first two replies are shown inline, so the link counts the rest.
					// For example, 5 replies show 2 inline and the link reads 3 more.
					if(comment.getChildList().size() > 2) {
						commentsView.replyNumTv.setVisibility(View.VISIBLE);
						
						commentsView.replyNumTv.setOnClickListener(new View.OnClickListener() {
		
							@Override
							public void onClick(View v) {
								// Opens the full reply thread for this comment. The card's first
								// image thumbnail is taken, or an empty string when there are
								// none; the loop breaks after its first pass.
								Intent intent = new Intent(mContext, CommentDetailActivity.class);
								String picPath = "";
								if (null != card.getImages()){
									for (int i = 0; i < card.getImages().size(); i++) {
										picPath = card.getImages().get(i).getThumbnailPath();
										break;
									}
								}
								intent.putExtra("picPath", picPath);
								intent.putExtra("title", card.getTitle());
								intent.putExtra("name", card.getUser().getNickName());
								intent.putExtra("commentId", comment1.getId());
								intent.putExtra("lv", comment1.getUser().getMemberLevel());
								intent.putExtra("cardId", cardId);
								mContext.startActivity(intent);
							}
						});
						commentsView.replyNumTv.setText("更多" + (comment.getChildList().size() - 2) + "回复");
					} else {
						commentsView.replyNumTv.setVisibility(View.GONE);
					}
				} else {
					commentsView.replyLine.setVisibility(View.GONE);
					commentsView.replyNumTv.setVisibility(View.GONE);
				}
				// Floor number is the 1-based row position, so the first comment reads floor 1.
				commentsView.floorTextView.setText((position + 1) + "楼");
				for(int i = 0; i < comment.getChildList().size(); i ++) {
					// Builds a text view only for replies at index 0 and 1; later replies are
					// reached through the "more" link.
					if (i <= 1){
						final CommentEntity replyUser = comment.getChildList().get(i);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						
						HttpTextView tview = new HttpTextView(mContext);
						layoutParams.setMargins(0, 10, 0, 10);
						tview.setLayoutParams(layoutParams);
						tview.setTextColor(ContextCompat.getColor(mContext, R.color.card_detail_post_title));
						//添加评论点击事件
						tview.setOnClickListener(new View.OnClickListener() {
		
							@Override
							public void onClick(View v) {
								// Same gate used by every reply tap: a signed-out user is sent to
								// login, and a frozen account gets a toast. Otherwise the reply
								// screen opens with request code 1, targeting this reply's author
								// and id.
								if (MethodUtil.user == null) {
									Intent intent = new Intent(mContext, LoginActivity.class);
									mContext.startActivity(intent);
								} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
									MethodUtil.showFreezeToast(tv, t, mContext);
								} else {
									//回复评论
									Intent intent = new Intent(mContext, CommentActivity.class);
									intent.putExtra("cardId", cardId);
									intent.putExtra("replyUserId", replyUser.getUser().getId());
									intent.putExtra("replyCommentId", replyUser.getId());
									intent.putExtra("comment", mOldComment);
									intent.putExtra("send_time", mSnedTime);
									String picPath = "";
									if (null != card.getImages()){
										for (int i = 0; i < card.getImages().size(); i++) {
											picPath = card.getImages().get(i).getThumbnailPath();
											break;
										}
									}
									intent.putExtra("picPath", picPath);
									intent.putExtra("title", card.getTitle());
									intent.putExtra("name", card.getUser().getNickName());
									intent.putExtra("replyCommentName", replyUser.getUser().getNickName());
									((Activity) mContext).startActivityForResult(intent, 1);
								}
							}
						});
						String content = replyUser.getContent();
						String date = MethodUtil.getPostTime(replyUser.getCreatedDate());
						// Newlines and paragraph breaks become <br/> before the emoji markup is
						// converted. Html.fromHtml then flattens the text to plain text, with four
						// non-breaking spaces separating it from the relative post time.
						content = content.replace("\n", "<br/>");
						content = content.replace("</p><p>", "<br/>");
						content = ParseEmojiMsgUtil.convertToMsg(content, mContext);
						content = content + "&nbsp;&nbsp;&nbsp;&nbsp;" + date;
						
						String replyUserName = "";
						// The "@name" prefix is added only when the reply targets someone other
						// than its own author, so replying to oneself shows no mention.
						if (replyUser.getReplyUser() != null && replyUser.getReplyUser().getId() != replyUser.getUser().getId()){
							replyUserName = "@" + replyUser.getReplyUser().getNickName();
						}
						// The prefix "author : @target" and the date are passed separately so the
						// helper and setCommentUrlText can colour those spans orange inside the
						// full string.
						SpannableString spannableString = ParseEmojiMsgUtil.getExpressionString(mContext, replyUser.getUser().getNickName() + " : " + replyUserName +"\r" + Html.fromHtml(content).toString(), 
								replyUser.getUser().getNickName() + " : " + replyUserName, date, R.color.orange);
		
						tview.setCommentUrlText(spannableString, replyUser.getUser().getNickName() + " : " + replyUserName, date, R.color.orange);
						commentsView.replyLayout.addView(tview);
					}
				}
			} else {
				// A comment with no child list still resets the recycled reply area and sets the
				// floor label, so no stale replies or number remain.
				commentsView.replyLayout.removeAllViews();
				commentsView.replyLine.setVisibility(View.GONE);
				commentsView.replyNumTv.setVisibility(View.GONE);
				commentsView.floorTextView.setText((position + 1) + "楼");
			}
			// The member level string drives both the badge background and the number shown on it.
			String lv = comment.getUser().getMemberLevel();
			commentsView.lvText.setBackgroundResource(IntegralStatusUtil.getLvDrawable(lv));
			commentsView.lvText.setText(IntegralStatusUtil.getLvNum(lv) + "");
			commentsView.commentsName.setText(comment.getUser().getNickName());
			// Server time "yyyy-MM-dd HH:mm:ss" is shortened to "MM-dd HH:mm". If parsing fails,
			// date2 stays null and the raw string is shown; a null date leaves whatever text the
			// recycled row already had.
			if (null != comment.getCreatedDate()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date2 = null;
				try {
					date2 = sdf.parse(comment.getCreatedDate());
				} catch (ParseException e) {
					e.printStackTrace();
				}
				SimpleDateFormat sdf1 = new SimpleDateFormat("MM-dd HH:mm");
				String time = date2 == null ? comment.getCreatedDate(): sdf1.format(date2);
				commentsView.commentsTime.setText(time);
			}
			String content = comment.getContent();
			// A null body hides the text view and clears it, so a recycled row never shows an
			// earlier comment's text.
			if (null != content){
				commentsView.commentsContext.setVisibility(View.VISIBLE);
				content = content.replace("\n", "<br/>");
				content = content.replace("</p><p>", "<br/>");
				content = ParseEmojiMsgUtil.convertToMsg(content, mContext);
				SpannableString spannableString = ParseEmojiMsgUtil.getExpressionString(mContext, Html.fromHtml(content).toString(), "", "", R.color.orange);
				commentsView.commentsContext.setUrlText(spannableString, true);
			}else{
				commentsView.commentsContext.setVisibility(View.GONE);
				commentsView.commentsContext.setUrlText("", true);
			}
			//用户头像
			int imgId = R.drawable.user_test;// 默认头像
			MethodUtil.setImgBitmap(commentsView.commentsImg, comment.getUser().getAvatar(), imgId);
			// The VIP mark is hidden when the user's special mark is empty or "0", and shown for
			// any other value.
			if (TextUtils.isEmpty(comment.getUser().getSpecialMark()) || "0".equals(comment.getUser().getSpecialMark()))
				commentsView.vipView.setVisibility(View.GONE);
			else
				commentsView.vipView.setVisibility(View.VISIBLE);

			commentsView.commentsImg
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mContext, AuthorDetailActivity.class);
							intent.putExtra("userId", comment.getUser().getId());
							mContext.startActivity(intent);
						}
					});

			commentsView.commentsName
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mContext, AuthorDetailActivity.class);
							intent.putExtra("userId", comment.getUser().getId());
							mContext.startActivity(intent);
						}
					});
			// The first row hides its top divider line; every other row shows it.
			if (position == 0) {
				commentsView.commentsLine1.setVisibility(View.GONE);
			} else {
				commentsView.commentsLine1.setVisibility(View.VISIBLE);
			}
			//添加评论点击事件
			commentsView.commentsContext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (MethodUtil.user == null) {
						Intent intent = new Intent(mContext, LoginActivity.class);
						mContext.startActivity(intent);
					} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
						MethodUtil.showFreezeToast(tv, t, mContext);
					} else {
						//回复评论
						Intent intent = new Intent(mContext, CommentActivity.class);
						intent.putExtra("cardId", cardId);
						intent.putExtra("replyUserId", comment.getUser().getId());
						intent.putExtra("replyCommentId", comment.getId());
						intent.putExtra("comment", mOldComment);
						intent.putExtra("send_time", mSnedTime);
						String picPath = "";
						if (null != card.getImages()){
							for (int i = 0; i < card.getImages().size(); i++) {
								picPath = card.getImages().get(i).getThumbnailPath();
								break;
							}
						}
						intent.putExtra("picPath", picPath);
						intent.putExtra("title", card.getTitle());
						intent.putExtra("name", card.getUser().getNickName());
						((Activity) mContext).startActivityForResult(intent, 1);
					}
				}
			});
			
			// The surrounding content layout repeats the text's reply behaviour, so a tap anywhere
			// in the comment body starts a reply.
			commentsView.commentLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (MethodUtil.user == null) {
						Intent intent = new Intent(mContext, LoginActivity.class);
						mContext.startActivity(intent);
					} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
						MethodUtil.showFreezeToast(tv, t, mContext);
					} else {
						//回复评论
						Intent intent = new Intent(mContext, CommentActivity.class);
						intent.putExtra("cardId", cardId);
						intent.putExtra("replyUserId", comment.getUser().getId());
						intent.putExtra("replyCommentId", comment.getId());
						intent.putExtra("comment", mOldComment);
						intent.putExtra("send_time", mSnedTime);
						String picPath = "";
						if (null != card.getImages()){
							for (int i = 0; i < card.getImages().size(); i++) {
								picPath = card.getImages().get(i).getThumbnailPath();
								break;
							}
						}
						intent.putExtra("picPath", picPath);
						intent.putExtra("title", card.getTitle());
						intent.putExtra("name", card.getUser().getNickName());
						((Activity) mContext).startActivityForResult(intent, 1);
					}
				}
			});
			// Holds the single image URL for the pager. The image container is emptied first
			// because recycled rows may still show another comment's image.
			final ArrayList<String> imageUrls = new ArrayList<String>();
			commentsView.imgLinearLayout.removeAllViews();
			if (null != comment.getImage()){
				ImageView img = new ImageView(mContext);
				// The placeholder bitmap is set at once so the row has a size before the real
				// image loads.
				Bitmap b = ((BitmapDrawable)ContextCompat.getDrawable(mContext, R.drawable.show_none_img)).getBitmap();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				WindowManager manager = ((Activity)mContext).getWindowManager();
				DisplayMetrics outMetrics = new DisplayMetrics();
		        manager.getDefaultDisplay().getMetrics(outMetrics);
		        int height = outMetrics.heightPixels;
		        
		        // The server-reported image height is compared with the screen height. Images
		        // taller than the screen are capped to a square of detailImgW and drawn with a
		        // matrix, so they can be cropped after loading. Shorter images fill detailImgW
		        // wide and stretch to fit.
		        if (comment.getImageHeight() > height){
					lp.width = detailImgW;
					img.setMaxHeight(detailImgW);
					img.setAdjustViewBounds(true);
					img.setScaleType(ImageView.ScaleType.MATRIX);
		        }else{
		        	lp.width = detailImgW;
		        	img.setMaxHeight(height);
					img.setAdjustViewBounds(true);
					img.setScaleType(ImageView.ScaleType.FIT_XY);
		        }
				lp.setMargins(0, 0, 0, imgMarginBottom);
				img.setLayoutParams(lp);
				img.setImageBitmap(b);
				
				String imgUrl = comment.getImage();
				imageUrls.add(imgUrl);
				// The placeholder doubles as the loading and failure image; no scaling is applied
				// on decode, so the listener sees the original pixel size, and RGB_565 halves
				// memory compared with ARGB_8888.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
									.showImageOnLoading(R.drawable.show_none_img) 
									.showImageOnFail(R.drawable.show_none_img) 
									.cacheInMemory(true) 
									.cacheOnDisk(true) 
									.imageScaleType(ImageScaleType.NONE)
									.bitmapConfig(Bitmap.Config.RGB_565)
									.build(); 
				
				ImageLoader.getInstance().displayImage(imgUrl, img, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						ImageView imageView = (ImageView) view;
						// For a tall image, the top part of the bitmap is cut out and scaled to
						// width detailImgW. For example, with detailImgW = 600 and a 1200x4000
						// bitmap: scaleWidth = 0.5 and h = 600. The crop takes 600 / 0.5 = 1200
						// source rows, which the matrix scales to 600x600.
						if (comment.getImageHeight() > height){
							int w = loadedImage.getWidth();
							if (w > detailImgW)
								w = detailImgW;
							int h = loadedImage.getHeight();
							if (h > detailImgW)
								h = detailImgW;
							float scaleWidth = ((float)detailImgW / loadedImage.getWidth());
							float scaleHeight = ((float)detailImgW / loadedImage.getHeight());
							float scaleRate = Math.min(scaleWidth, scaleHeight);
							Matrix matrix = new Matrix();
							matrix.postScale(scaleWidth, scaleWidth);
							// The crop height is capped at the bitmap's own height, because
							// createBitmap throws when the requested region runs past the source.
							Bitmap b = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), (int)(h / scaleWidth) > loadedImage.getHeight() ? loadedImage.getHeight() : (int)(h / scaleWidth), matrix, true);
							imageView.setImageBitmap(b);
						}else{
							imageView.setImageBitmap(loadedImage);
						}
					}
				});
				
				// The tag is the image's index in imageUrls; with one image per comment it is
				// always 0, and the pager opens at that index.
				img.setTag(0);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(mContext, ImagePagerActivity.class);
						intent.putExtra("image_urls", imageUrls);
						intent.putExtra("image_index", ((Integer) arg0.getTag()).intValue());
						mContext.startActivity(intent);
						((Activity)mContext).overridePendingTransition(R.anim.img_out, R.anim.img_in);
					}
				});
				
				commentsView.imgLinearLayout.addView(img);
			
				// Taps on the image container outside the image itself start a reply to the
				// comment, using the same checks as the text.
				commentsView.imgLinearLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {

						if (MethodUtil.user == null) {
							Intent intent = new Intent(mContext, LoginActivity.class);
							mContext.startActivity(intent);
						} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
							MethodUtil.showFreezeToast(tv, t, mContext);
						} else {
							//回复评论
							Intent intent = new Intent(mContext, CommentActivity.class);
							intent.putExtra("cardId", cardId);
							intent.putExtra("replyUserId", comment.getUser().getId());
							intent.putExtra("replyCommentId", comment.getId());
							intent.putExtra("comment", mOldComment);
							intent.putExtra("send_time", mSnedTime);
							String picPath = "";
							if (null != card.getImages()){
								for (int i = 0; i < card.getImages().size(); i++) {
									picPath = card.getImages().get(i).getThumbnailPath();
									break;
								}
							}
							intent.putExtra("picPath", picPath);
							intent.putExtra("title", card.getTitle());
							intent.putExtra("name", card.getUser().getNickName());
							((Activity) mContext).startActivityForResult(intent, 1);
						}
					
					}
				});
			
			}
		}else{
			// User-mode rows discard recycled comment rows for the same reason as the comment-mode
			// check above.
			if (convertView != null
					&& convertView.getTag() != null
					&& convertView.getTag() instanceof CommentsView)
			convertView = null;
			UsersView view = null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.great_user_child, null);
				view = new UsersView();
				view.name = (TextView) convertView.findViewById(R.id.user_name);
				view.userImg = (CircularImageView) convertView.findViewById(R.id.user_img);
				convertView.setTag(view);
			}else{
				view = (UsersView) convertView.getTag();
			}
			final UserEntity user = userList.get(position);
			int imgId = R.drawable.user_test;// 默认头像
			//用户头像
			MethodUtil.setImgBitmap(view.userImg, user.getAvatar(), imgId);
			view.userImg.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(mContext, AuthorDetailActivity.class);
					intent.putExtra("userId", user.getId());
					mContext.startActivity(intent);
				}
			});
			view.name.setText(user.getNickName());
			// Tapping anywhere on a user row opens that user's author page; isComment is checked
			// again at tap time, so a row left over from a mode switch does nothing.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(!isComment){
						Intent intent = new Intent(mContext, AuthorDetailActivity.class);
						intent.putExtra("userId", user.getId());
						mContext.startActivity(intent);
					}
				}
			});
		}
		return convertView;
	}

	// Replaces the comment rows only; it does not call notifyDataSetChanged.
	public void setList(List<CommentEntity> list1) {
		list = list1;
	}

	/*
	 * 修改userName部分的颜色
	 */
	private void updateTextViewColor(TextView tv, String userName) {
		// 设置需要不同颜色显示的字符串
		String content = tv.getText().toString();
		SpannableStringBuilder builder = SpannableStringBuilder
				.valueOf(content);
		// 设置文字颜色
		ForegroundColorSpan yellowSpan = new ForegroundColorSpan(
				ContextCompat.getColor(mContext, R.color.orange));
		// 分别设置开始和结束显示位置
		builder.setSpan(yellowSpan, 3, userName.length() + 5,
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		tv.setText(builder);
	}

	/**
	 * 半角字符->全角字符转换
	 */
	private String ToSBC(String input) {
		char c[] = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == ' ') {
				c[i] = '\u3000';
			} else if (c[i] < '\177') {
				c[i] = (char) (c[i] + 65248);

			}
		}
		return new String(c);
	}

	public List<UserEntity> getUserList() {
		return userList;
	}

	public void setUserList(List<UserEntity> userList) {
		this.userList = userList;
	}

	public boolean isComment() {
		return isComment;
	}

	// Switches the row type; call before the list next lays out, since getCount and getView read
	// it on every pass.
	public void setComment(boolean isComment) {
		this.isComment = isComment;
	}

	// Needed before any reply or "more replies" tap; without it those handlers throw on the null
	// card.
	public void setCard(CardDetailEntity card) {
		this.card = card;
	}
	public void setmOldComment(String mOldComment) {
		this.mOldComment = mOldComment;
	}

	public void setmSnedTime(long mSnedTime) {
		this.mSnedTime = mSnedTime;
	}
}
