/*
 * Binds a list of post cards into rows for a ListView, covering author avatar, level badge, title,
 * emoji-parsed content, a grid of image thumbnails, like and comment counts, theme and time, and
 * routes taps on each part to detail, author, theme or image-pager screens. getView rebuilds every
 * row from the shared list and from mode flags (canSelect, isAll, clickItem, delInit, listType,
 * isCollection) that callers set before calling notifyDataSetChanged. A like tap updates the card
 * and row at once, stores the target in fields and then runs a request runnable that undoes the
 * change on failure. Un-collecting a card and selecting cards for deletion share the same list and
 * a deleteList of card ids.
 */
package com.rendavan.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CardDetailActivity;
import com.rendavan.activity.brooderbox.ImagePagerActivity;
import com.rendavan.activity.daily.AuthorDetailActivity;
import com.rendavan.activity.daily.ThemeActivity;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.IntegralStatusUtil;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.bumptech.glide.Glide;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.okhttp.Request;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@SuppressLint({ "InflateParams", "SimpleDateFormat", "RtlHardcoded" })
public class CardAdapter extends BaseAdapter implements OnClickListener {
	// Built once per adapter; margin and marginBg are pixel sizes from dimension resources that
	// drive the thumbnail-grid width math in getView.
	private LayoutInflater layoutInflater;
	private List<CardDetailEntity> list;
	private Context context;
	private int margin = 0;
	private int marginBg = 0;
	private Animation animation;
	// When set, detail screens are started from this fragment so it, not the host activity,
	// receives the result with request code 0.
	private Fragment frg;

	// Base constructor; the toast and its inner text view are made once here and reused by every
	// like, freeze and collection message.
	public CardAdapter(Context context, List<CardDetailEntity> list,
			boolean isShowTopLine) {
		this.list = list;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		animation = AnimationUtils.loadAnimation(context, R.anim.show_one);
		margin = (int) context.getResources().getDimension(
				R.dimen.card_margin_left);
		marginBg = (int) context.getResources().getDimension(
				R.dimen.card_img_bg_margin);
		this.isShowTopLine = isShowTopLine;
		t = MethodUtil.getToast(context);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
	}

	public CardAdapter(Context context, List<CardDetailEntity> list,
			boolean isShowTopLine, Fragment frg) {
		this.list = list;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		animation = AnimationUtils.loadAnimation(context, R.anim.show_one);
		margin = (int) context.getResources().getDimension(
				R.dimen.card_margin_left);
		marginBg = (int) context.getResources().getDimension(
				R.dimen.card_img_bg_margin);
		this.isShowTopLine = isShowTopLine;
		t = MethodUtil.getToast(context);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		this.frg = frg;
	}

	// Collection lists show the un-collect control in place of the post time.
	public CardAdapter(Context context, List<CardDetailEntity> list,
			boolean isShowTopLine, boolean isCollection) {
		this(context, list, isShowTopLine);
		this.isCollection = isCollection;
	}

	// listType 2 leaves author taps without a listener and listType 1 leaves theme taps without
	// one; other values keep both.
	public CardAdapter(Context context, List<CardDetailEntity> list,
			boolean isShowTopLine, int listType) {
		this(context, list, isShowTopLine);
		this.listType = listType;
	}

	private int listType;

	@Override
	public int getCount() {
		// A null list is treated as empty rather than failing.
		return list != null ? list.size() : 0;
	}

	@Override
	public CardDetailEntity getItem(int position) {
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// View holder kept in the row's tag so recycled rows skip the findViewById lookups.
	private static class CardView {
		public TextView cardTitle;
		public TextView cardContent;
		public TextView cardTheme;
		public TextView cardTime;
		public CircularImageView cardUserImg;
		public TextView cardUserName;
		public TextView greatTotal;
		public TextView replyTotal;
		public LinearLayout cardImgLayout;
		public View themeLayout;
		public View replyLayout;
		public View line;
		public View line1;
		public View cardDetail;
		public View greatView;
		public TextView tv_one;
		public ImageView greatImg;
		public TextView lvText;
		public View cardCollectionView;
		public CheckBox selectCb;
		public View topLine1;
		public View vipView;

	}

	private boolean isShowTopLine;
	private boolean isCollection;

	// Reuses convertView when given, then resets every view and listener from the card at
	// position, because a recycled row still holds the previous card's state.
	@SuppressLint("NewApi")
	public View getView(final int position, View convertView, ViewGroup parent) {
		CardView cardView = null;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.card_child, null);
			cardView = new CardView();
			cardView.cardImgLayout = (LinearLayout) convertView
					.findViewById(R.id.card_img_layout);
			cardView.cardTitle = (TextView) convertView
					.findViewById(R.id.card_title);
			cardView.cardContent = (TextView) convertView
					.findViewById(R.id.card_content);
			cardView.cardTheme = (TextView) convertView
					.findViewById(R.id.label_name);
			cardView.themeLayout = convertView.findViewById(R.id.theme_layout);
			cardView.cardTime = (TextView) convertView.findViewById(R.id.time);
			cardView.cardUserImg = (CircularImageView) convertView
					.findViewById(R.id.user_img);
			cardView.cardUserName = (TextView) convertView
					.findViewById(R.id.user_name);
			cardView.greatTotal = (TextView) convertView
					.findViewById(R.id.great_total);
			cardView.replyTotal = (TextView) convertView
					.findViewById(R.id.reply_total);
			cardView.replyLayout = convertView.findViewById(R.id.reply_layout);
			cardView.cardDetail = convertView
					.findViewById(R.id.card_content_layout);
			cardView.greatView = convertView.findViewById(R.id.great_layout);
			cardView.tv_one = (TextView) convertView.findViewById(R.id.tv_one);
			cardView.greatImg = (ImageView) convertView
					.findViewById(R.id.great_img);
			cardView.line = convertView.findViewById(R.id.bottom_line);
			cardView.line1 = convertView.findViewById(R.id.top_line);
			cardView.lvText = (TextView) convertView
					.findViewById(R.id.lv_num_text);
			cardView.cardCollectionView = convertView
					.findViewById(R.id.card_collection);
			cardView.selectCb = (CheckBox) convertView
					.findViewById(R.id.card_checkbox);
			cardView.topLine1 = convertView.findViewById(R.id.top_line1);
			cardView.vipView = convertView.findViewById(R.id.vip_img);
			convertView.setTag(cardView);
		} else {
			cardView = (CardView) convertView.getTag();
		}
		cardView.line.setOnClickListener(this);
		final CardDetailEntity card = list.get(position);
		if (card.getUser() != null) {
			if (card.getUser().getAvatar() != null) {
				MethodUtil.setImgBitmap(cardView.cardUserImg, card.getUser()
						.getAvatar(), R.drawable.user_test);
			}
			// The VIP mark shows only when specialMark is non-empty and not "0".
			if (!TextUtils.isEmpty(card.getUser().getSpecialMark())
					&& !"0".equals(card.getUser().getSpecialMark())) {
				cardView.vipView.setVisibility(View.VISIBLE);
			} else {
				cardView.vipView.setVisibility(View.GONE);
			}

			cardView.cardUserName.setText(card.getUser().getNickName());
		}
		// A null user still yields a level badge, since the lookup is passed null.
		String lv = card.getUser() != null ? card.getUser().getMemberLevel() : null;
		cardView.lvText.setBackgroundResource(IntegralStatusUtil
				.getLvDrawable(lv));
		cardView.lvText.setText("" + IntegralStatusUtil.getLvNum(lv));
		cardView.cardTitle.setText(card.getTitle());

		String contentStr = MethodUtil.getHtmlStr(card.getContent());
		if (!TextUtils.isEmpty(contentStr)) {
			SpannableString spannableString = ParseEmojiMsgUtil
					.getExpressionString(context, contentStr, "", "",
							R.color.orange);
			cardView.cardContent.setText(spannableString);
		} else {
			cardView.cardContent.setText("");
		}

		if (isCollection) {
			cardView.cardCollectionView.setVisibility(View.VISIBLE);
			cardView.cardTime.setVisibility(View.GONE);
		} else {
			cardView.cardCollectionView.setVisibility(View.GONE);
			cardView.cardTime.setVisibility(View.VISIBLE);
		}

		// In select mode a row tap toggles the card id in deleteList instead of opening the card.
		if (canSelect) {
			cardView.selectCb.setVisibility(View.VISIBLE);
			if (deleteList.contains(list.get(position).getId())) {
				cardView.selectCb.setButtonDrawable(R.drawable.select_yes);
			} else {
				cardView.selectCb.setButtonDrawable(R.drawable.select_no);
			}
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					clickItem = true;
					CheckBox itemCheckBox = (CheckBox) v
							.findViewById(R.id.card_checkbox);
					// The checkbox itself is made non-clickable so the row listener is the single
					// place that changes selection.
					itemCheckBox.setClickable(false);
					if (!deleteList.contains(list.get(position).getId())) {
						deleteList.add(list.get(position).getId());
						itemCheckBox.setChecked(true);
						itemCheckBox.setButtonDrawable(R.drawable.select_yes);
					} else {
						// Boxing to Integer makes this remove(Object), removing the id value
						// instead of treating it as a list index.
						deleteList.remove((Integer.valueOf(list.get(position)
								.getId())));
						itemCheckBox.setChecked(false);
						itemCheckBox.setButtonDrawable(R.drawable.select_no);
					}
					// The select-all box reflects whether every card is selected; 3 of 3 selected
					// shows it checked, 2 of 3 unchecked.
					if (deleteList.size() == list.size()) {
						allCb.setButtonDrawable(R.drawable.select_yes);
					} else {
						allCb.setButtonDrawable(R.drawable.select_no);
					}

				}
			});
		} else {
			cardView.selectCb.setVisibility(View.GONE);
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rechecked at tap time because canSelect may change after the row was bound.
					if (!canSelect) {
						// An id of 0 marks a post still being sent, which has no detail screen
						// yet.
						if (card.getId() != 0) {
							Intent intent = new Intent(context,
									CardDetailActivity.class);

							intent.putExtra("cardId", card.getId());
							intent.putExtra("cardDate", card.getCreatedDate());
							intent.putExtra("position", position);
							if (frg != null) {
								frg.startActivityForResult(intent, 0);
							} else {
								((Activity) context).startActivityForResult(
										intent, 0);
							}

						}
					}
				}
			});
		}
		// Until the user taps an item, every checkbox follows isAll and overrides the per-id
		// drawable set above; after a tap, delInit is honoured and can clear all boxes.
		if (!clickItem) {
			delInit = false;
			if (isAll) {
				cardView.selectCb.setChecked(true);
				cardView.selectCb.setButtonDrawable(R.drawable.select_yes);
			} else {
				cardView.selectCb.setChecked(false);
				cardView.selectCb.setButtonDrawable(R.drawable.select_no);
			}
		}

		if (delInit) {
			cardView.selectCb.setChecked(false);
			cardView.selectCb.setButtonDrawable(R.drawable.select_no);
		}

		// The position and id go into fields for collectionRun, which reads them when it runs.
		cardView.cardCollectionView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mPosition = position;
				cardId = card.getId();
				collectionRun.run();
			}
		});
		Log.v("jiu", "position = " + position);
		Log.e("jiu", "image size = " + card.getImages().size());
		if (card.getImages().size() == 0) {
			cardView.cardImgLayout.setVisibility(View.GONE);
		} else {
			cardView.cardImgLayout.setVisibility(View.VISIBLE);
			cardView.cardImgLayout.removeAllViews();
			WindowManager manager = ((Activity) context).getWindowManager();
			DisplayMetrics outMetrics = new DisplayMetrics();
			manager.getDefaultDisplay().getMetrics(outMetrics);
			int screenWidth = outMetrics.widthPixels;
			int mWidth;
			int maxSize = 0;
			// Columns per row: 4 images give a 2x2 grid, 3 or more others give rows of 3, and 1 or
			// 2 use that many columns.
			if (card.getImages().size() == 4) {
				maxSize = 2;
			} else if (card.getImages().size() > 2
					&& card.getImages().size() != 4) {
				maxSize = 3;
			} else {
				maxSize = card.getImages().size();

			}

			// Thumbnail side length; with screenWidth 1080, margin 30, marginBg 6 and 3 columns:
			// (1080 - 60) / 3 - 12 = 328 px.
			mWidth = ((screenWidth - margin * 2) / maxSize) - marginBg * 2;

			int size = card.getImages().size();
			final ArrayList<String> imageUrls = new ArrayList<String>();
			LinearLayout layout = null;
			for (int i = 0; i < size; i++) {
				LinearLayout.LayoutParams params1 = null;
				if (card.getImages().size() > 1) {
					params1 = new LinearLayout.LayoutParams(mWidth, mWidth);
				} else {
					// a single image takes 60% of the available width
					mWidth = (int) ((screenWidth - margin * 2) * 0.6);
					params1 = new LinearLayout.LayoutParams(mWidth, mWidth);
				}

				// A new horizontal row starts at index 0 and at each multiple of maxSize, and the
				// filled row is added first; 5 images with 3 columns give rows 0-2 and 3-4.
				if (i == 0) {

					layout = new LinearLayout(context);

				} else if (i % maxSize == 0) {
					cardView.cardImgLayout.addView(layout);
					layout = new LinearLayout(context);
				}
				final View cardImgView = layoutInflater.inflate(
						R.layout.card_img_child, null);
				String imgUrl = card.getImages().get(i).getPath();
				final int index = i;
				final ImageView cardImg = (ImageView) cardImgView
						.findViewById(R.id.card_img);
				// Gap factor between cells: double marginBg for 3 columns, single for 2.
				int i2 = 1;

				if (maxSize == 3) {
					i2 = 2;
				} else if (maxSize == 2) {
					i2 = 1;
				}

				// The first column keeps a left margin, the last column none on the right, middle
				// cells only top and bottom.
				if (i % maxSize == 0) {
					params1.setMargins(marginBg, marginBg, marginBg * i2,
							marginBg * 2);
				} else if (i % maxSize == maxSize - 1) {
					params1.setMargins(marginBg * i2, marginBg, 0,
							marginBg * 2);
				} else {
					params1.setMargins(0, marginBg, 0, marginBg * 2);
				}
				cardImg.setLayoutParams(params1);
				// All URLs are collected so any thumbnail opens the pager on the full set at its
				// own index.
				imageUrls.add(card.getImages().get(i).getPath());
				cardImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context,
								ImagePagerActivity.class);

						intent.putExtra("image_urls", imageUrls);
						intent.putExtra("image_index", index);
						context.startActivity(intent);
						((Activity) context).overridePendingTransition(
								R.anim.img_out, R.anim.img_in);
					}
				});
				// In select mode thumbnails ignore taps so the row tap toggles selection.
				if (canSelect) {
					cardImg.setClickable(false);
				} else {
					cardImg.setClickable(true);
				}

				// Loads at the computed size with a centre crop; a solid colour stands in while
				// loading and on error.
				Glide.with(context).load(imgUrl)
						.placeholder(R.color.card_list_line_color).centerCrop()
						.error(R.color.card_list_line_color)
						.override(mWidth, mWidth).into(cardImg);
				if (card.getImages().size() == 1) {
					cardView.cardImgLayout.setGravity(Gravity.LEFT);
				} else {
					cardView.cardImgLayout.setGravity(Gravity.CENTER);
				}

				layout.addView(cardImgView);
				// The last row is added here because the loop adds a row only when the next one
				// begins.
				if (i == size - 1) {
					cardView.cardImgLayout.addView(layout);
				}
			}
		}

		if (listType != 2) {
			cardView.cardUserImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Author pages open only when the adapter was built without a select-all box.
					if (allCb == null) {
						if (card.getUser() != null) {
							Intent intent = new Intent(context,
									AuthorDetailActivity.class);
							intent.putExtra("userId", card.getUser().getId());
							context.startActivity(intent);
						}
					}

				}
			});

			cardView.cardUserName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (allCb == null) {
						if (card.getUser() != null) {
							Intent intent = new Intent(context,
									AuthorDetailActivity.class);
							intent.putExtra("userId", card.getUser().getId());
							context.startActivity(intent);
						}
					}

				}
			});
		}

		if (listType != 1) {
			cardView.themeLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ThemeActivity.class);
					intent.putExtra("themeId", card.getTheme().getId());
					intent.putExtra("themeName", card.getTheme().getTitle());
					context.startActivity(intent);
				}
			});
		}
		cardView.replyLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 跳转评论界面

				if (card.getId() != 0) {
					Intent intent = new Intent(context,
							CardDetailActivity.class);
					intent.putExtra("isComment", true);
					intent.putExtra("cardId", card.getId());
					intent.putExtra("position", position);
					if (frg != null) {

						frg.startActivityForResult(intent, 0);
					} else {

						((Activity) context).startActivityForResult(intent, 0);
					}

				}
			}
		});
		// Likes are wired only for cards with a positive id; cards still sending keep no like
		// handler.
		if (card.getId() > 0) {
			cardView.greatView.setOnClickListener(this);

		}

		// In select mode all inner controls stop taking taps so only the row toggles selection.
		if (canSelect) {
			cardView.cardUserImg.setClickable(false);
			cardView.themeLayout.setClickable(false);
			cardView.replyLayout.setClickable(false);
			cardView.greatView.setClickable(false);
			cardView.cardUserName.setClickable(false);
		} else {
			cardView.cardUserImg.setClickable(true);
			cardView.themeLayout.setClickable(true);
			cardView.replyLayout.setClickable(true);
			cardView.greatView.setClickable(true);
			cardView.cardUserName.setClickable(true);
		}

		// onClick reaches the card through greatView's tag (the +1 text view) and then that view's
		// tag.
		cardView.tv_one.setTag(card);
		cardView.greatView.setTag(cardView.tv_one);
		if (card.getTitle() != null) {

			// Cuts the content to the length the content view already holds, adds "...", and, if
			// that left an unclosed "[" code, cuts back before it; "hi [smi..." becomes "hi ...".
			if (contentStr != null
					&& contentStr.length() > cardView.cardContent.length()) {
				contentStr = contentStr.substring(0,
						cardView.cardContent.length())
						+ "...";

				if (contentStr.lastIndexOf("[") > contentStr.lastIndexOf("]")) {
					contentStr = contentStr.substring(0,
							contentStr.lastIndexOf("["))
							+ "...";

				}
				cardView.cardContent
						.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								contentStr.length()) });

				SpannableString spannableString = ParseEmojiMsgUtil
						.getExpressionString(context, contentStr, "", "",
								R.color.orange);
				cardView.cardContent.setText(spannableString);
			}
			int t1 = card.getPraiseCount();
			String praiseCount;

			// Counts above 9999 are shown in units of 万 with the remainder dropped; 123456 shows
			// as 12万.
			if (t1 > 9999) {
				t1 = t1 / 10000;
				praiseCount = t1 + "万";
			} else {
				praiseCount = t1 + "";
			}

			t1 = card.getCommentCount();
			String commentCount;
			if (t1 > 9999) {
				t1 = t1 / 10000;
				commentCount = t1 + "万";

			} else {
				commentCount = t1 + "";
			}

			cardView.greatTotal.setText(praiseCount);
			cardView.replyTotal.setText(commentCount);
			cardView.cardTheme.setText(card.getTheme().getTitle());
			String date = "";
			if (card.getCreatedDate() != null) {
				// Posted cards not marked "刚刚" get a formatted time; id 0 shows the sending label
				// and negative ids or the "刚刚" marker show "刚刚".
				if (card.getId() > 0
						&& !card.getCreatedDate().equals("刚刚")) {
					// With top lines the full timestamp is shortened to month, day and minute; an
					// unparseable value is shown as given.
					if (isShowTopLine) {
						SimpleDateFormat sf = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");

						Date d1 = null;
						try {
							d1 = sf.parse(card.getCreatedDate());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						sf = new SimpleDateFormat("MM-dd HH:mm");
						if (d1 == null) {
							date = card.getCreatedDate();
						} else {
							date = sf.format(d1);
						}

					} else {
						date = MethodUtil.getPostTime(card.getCreatedDate());
					}
				} else if (card.getId() == 0) {
					date = "正在发送";
				} else {
					date = "刚刚";
				}

			}
			cardView.cardTime.setText(date);
		}

		cardView.cardDetail.setTag(card);
		// A logged-out user always sees the unliked icon, whatever hasActed holds.
		if (MethodUtil.user != null) {
			if (card.getHasActed() == 1) {
				cardView.greatImg.setImageResource(R.drawable.great_on);
			} else {
				cardView.greatImg.setImageResource(R.drawable.great_off);
			}
		} else {
			cardView.greatImg.setImageResource(R.drawable.great_off);
		}

		// The bottom divider is hidden on the last row and the upper divider on the first, unless
		// isShowTopLine asks for both top lines on row 0.
		if (position == list.size() - 1) {
			cardView.line.setVisibility(View.GONE);
		} else {
			cardView.line.setVisibility(View.VISIBLE);
		}
		if (position == 0) {
			cardView.topLine1.setVisibility(View.GONE);
		} else {
			cardView.topLine1.setVisibility(View.VISIBLE);
		}

		if (position == 0 && isShowTopLine) {
			cardView.line1.setVisibility(View.VISIBLE);
			cardView.topLine1.setVisibility(View.VISIBLE);
		} else {
			cardView.line1.setVisibility(View.GONE);
		}

		return convertView;
	}

	private View greatView;

	// Fades an image in only the first time its URI loads in the process, tracked in a shared
	// synchronized list.
	public static class ImageLoadingListenerImpl extends
			SimpleImageLoadingListener {

		public static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
					System.out.println("===> loading " + imageUri);
				}
			}
		}
	}

	// Handles like taps: requires a logged-in, non-frozen user, flips liked state and count on the
	// card and row at once, then sends the request through run.
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.great_layout:
			// greatView's tag is the +1 text view, whose tag is the bound card.
			tv_one = (TextView) v.getTag();
			CardDetailEntity cardEntity = (CardDetailEntity) tv_one.getTag();
			if (MethodUtil.user == null) {

				tv.setText(R.string.great_hint_text);
				t.show();
				return;
			}

			if (MethodUtil.user != null && MethodUtil.isFreeze()) {
				MethodUtil.showFreezeToast(tv, t, context);
				return;
			}
			tv_one = (TextView) v.getTag();
			// 赞更改状态
			if (cardEntity.getHasActed() == 0) {
				tv_one.setVisibility(View.VISIBLE);
				// The +1 pop-up plays only when liking, and is hidden 1000 ms later.
				tv_one.startAnimation(animation);
			}

			String praiseCount = "";
			TextView greatT = (TextView) v.findViewById(R.id.great_total);
			ImageView greatImg = (ImageView) v.findViewById(R.id.great_img);
			int t2;
			id = cardEntity.getId();
			if (id != 0) {
				if (cardEntity.getHasActed() == 0) {
					// Type 1 is sent to like and type 3 to unlike; run uses this value to know
					// which change to undo.
					type = 1;
					cardEntity.setHasActed(1);
					cardEntity.setPraiseCount(cardEntity.getPraiseCount() + 1);
					greatImg.setImageResource(R.drawable.great_on);
				} else {
					type = 3;
					cardEntity.setHasActed(0);
					cardEntity.setPraiseCount(cardEntity.getPraiseCount() - 1);
					greatImg.setImageResource(R.drawable.great_off);
				}
				t2 = cardEntity.getPraiseCount();
				if (t2 > 9999) {
					t2 = t2 / 10000;
					praiseCount = t2 + "万";
				} else {
					praiseCount = t2 + "";
				}
				greatT.setText(praiseCount + "");
				// These fields hand the tap's target to run, which copies them before the request
				// starts.
				greatView = v;
				card = cardEntity;
				token = MethodUtil.user.getToken();
				run.run();
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						tv_one.setVisibility(View.GONE);
					}
				}, 1000);
			}
			break;
		}
	}

	private String token = "";

	// Un-collects the card picked in getView using the user's token; on success it removes that
	// card from the list, refreshes and shows the toast.
	private Runnable collectionRun = new Runnable() {

		@Override
		public void run() {
			// The card object is captured now, so removal targets it even if positions shift
			// before the reply.
			final CardDetailEntity collected = list.get(mPosition);
			OkHttpClientService.getAsyn(
					"http://app.example/am-v30/api/CollectTopic/" + cardId + "/" + 2 + "/"
							+ MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject tResult) {
							if (tResult.getResponse().isSuccess()) {
								tv.setText(R.string.collection_fail_toast_text);
								list.remove(collected);
								notifyDataSetChanged();
								t.show();
							}

						}
					});
		}
	};

	// Sends the like or unlike request; on a network error or an unsuccessful response it reverses
	// the optimistic change on the card and the row.
	private Runnable run = new Runnable() {

		@Override
		public void run() {
			// Copied into finals because a second tap could overwrite the fields before this reply
			// arrives.
			final View greatView = CardAdapter.this.greatView;
			final CardDetailEntity card = CardAdapter.this.card;
			final int type = CardAdapter.this.type;
			OkHttpClientService.getAsyn("http://app.example/am-v30/api/ActTopic/" + id
					+ "/" + type + "/" + token,
					new ResultCallback<ResponseObject>() {
						@Override
						public void onError(Request request, Exception e) {
							TextView greatT = (TextView) greatView
									.findViewById(R.id.great_total);
							ImageView greatImg = (ImageView) greatView
									.findViewById(R.id.great_img);
							int t1 = card.getPraiseCount();
							// Reversal: after an unlike (type 3) the count goes back up and the
							// liked state returns; after a like it goes down.
							if (type == 3) {
								t1 += 1;
								greatT.setText(MethodUtil.getTotal(t1));
								greatImg.setImageResource(R.drawable.great_on);
								card.setHasActed(1);
							} else {
								t1 -= 1;
								greatT.setText(MethodUtil.getTotal(t1));
								greatImg.setImageResource(R.drawable.great_off);
								card.setHasActed(0);
							}
							card.setPraiseCount(t1);

						}

						@Override
						public void onResponse(ResponseObject tResult) {
							if (tResult.getResponse().isSuccess()) {
								// Success shows one toast text for an unlike and another for a
								// like.
								if (type == 3) {
									tv.setText("啊嘞？");
								} else {
									tv.setText("阿里嘎多");
								}

								t.show();
							} else {
								TextView greatT = (TextView) greatView
										.findViewById(R.id.great_total);
								ImageView greatImg = (ImageView) greatView
										.findViewById(R.id.great_img);
								int t1 = card.getPraiseCount();
								if (type == 3) {
									t1 += 1;
									greatT.setText(MethodUtil.getTotal(t1));
									greatImg.setImageResource(R.drawable.great_on);
									card.setHasActed(1);
								} else {
									t1 -= 1;
									greatT.setText(MethodUtil.getTotal(t1));
									greatImg.setImageResource(R.drawable.great_off);
									card.setHasActed(0);
								}
								card.setPraiseCount(t1);
							}
						}
					});
		}
	};

	private Toast t;
	private TextView tv;
	private TextView tv_one;
	private int id = 0;
	private int type = 0;
	private CardDetailEntity card;
	private boolean canSelect;
	private boolean isAll;
	private boolean clickItem;
	// Ids of cards picked in select mode; the caller reads it through getDeleteList.
	private List<Integer> deleteList = new ArrayList<Integer>();
	private CheckBox allCb;
	private int mPosition;
	private boolean delInit;
	private int cardId;

	public void setList(List<CardDetailEntity> list) {
		this.list = list;
	}

	// Variant for the selectable list; a non-null allCb also turns off author navigation.
	public CardAdapter(Context context, List<CardDetailEntity> list,
			CheckBox allCb) {
		this(context, list, true);
		this.allCb = allCb;
	}

	// Refreshes counts, like icon and author of one visible row in place without rebinding the
	// whole list; it does nothing when that row is off screen.
	public void updateItem(int index, LoadingListView listView) {
		CardDetailEntity card = getItem(index);
		int t1 = card.getPraiseCount();
		String praiseCount;

		if (card.getPraiseCount() > 9999) {
			t1 = t1 / 10000;
			praiseCount = t1 + "万";
		} else {
			praiseCount = t1 + "";
		}

		t1 = card.getCommentCount();
		String commentCount;
		if (t1 > 9999) {
			t1 = t1 / 10000;
			commentCount = t1 + "万";

		} else {
			commentCount = t1 + "";
		}
		// Maps a data index to a child of the list; index 10, first visible 8 and one header give
		// child 10 - (8 - 1) = 3.
		View view = listView.getChildAt(index
				- (listView.getFirstVisiblePosition() - listView
						.getHeaderViewsCount()));
		if (view != null) {
			TextView greatTotal = (TextView) view
					.findViewById(R.id.great_total);
			TextView replyTotal = (TextView) view
					.findViewById(R.id.reply_total);
			ImageView greatImg = (ImageView) view.findViewById(R.id.great_img);
			CircularImageView cardUserImg = (CircularImageView) view
					.findViewById(R.id.user_img);
			TextView cardUserName = (TextView) view
					.findViewById(R.id.user_name);
			if (greatTotal != null) {
				greatTotal.setText(praiseCount);
			}
			if (replyTotal != null) {
				replyTotal.setText(commentCount);
			}
			if (greatImg != null) {
				if (card.getHasActed() == 1) {
					greatImg.setImageResource(R.drawable.great_on);
				} else {
					greatImg.setImageResource(R.drawable.great_off);
				}
			}
			if (card.getUser() != null) {
				if (cardUserImg != null) {
					MethodUtil.setImgBitmap(cardUserImg, card.getUser()
							.getAvatar(), R.drawable.user_test);
				}
				if (cardUserName != null) {
					cardUserName.setText(card.getUser().getNickName());
				}
			}

		}

	}

	public void setCanSelect(boolean canSelect) {
		this.canSelect = canSelect;
	}

	public void setAll(boolean isAll) {
		this.isAll = isAll;
	}

	public void setClickItem(boolean clickItem) {
		this.clickItem = clickItem;
	}

	public List<Integer> getDeleteList() {
		return deleteList;
	}

	public void setDelInit(boolean delInit) {
		this.delInit = delInit;
	}

	// Crops a bitmap in the background to a centred square of at most imageSize, then sets it on
	// the image view on the UI thread.
	private class BitmapCropTask extends AsyncTask<Void, Integer, Bitmap> {

		private Bitmap bitmap;
		private ImageView imageView;
		private int imageSize;

		public BitmapCropTask(Bitmap bitmap, ImageView imageView, int imageSize) {
			this.bitmap = bitmap;
			this.imageView = imageView;
			this.imageSize = imageSize;
		}

		// 等待代码执行 完成后执行
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			imageView.setImageBitmap(result);
		}

		// 在 onPreExecute() 之后紧接着执行（非UI线程）
		@Override
		protected Bitmap doInBackground(Void... voids) {
			// An 800x600 bitmap with imageSize 500 gives x = 150, y = 50 and a 500x500 crop; a
			// side shorter than imageSize is kept whole from 0.
			int x = 0;
			if (bitmap.getWidth() > imageSize) {
				x = (bitmap.getWidth() - imageSize) / 2;
			}

			int y = 0;
			if (bitmap.getHeight() > imageSize) {
				y = (bitmap.getHeight() - imageSize) / 2;
			}

			int width = bitmap.getWidth() < imageSize ? bitmap.getWidth()
					: imageSize;

			int height = bitmap.getHeight() < imageSize ? bitmap.getHeight()
					: imageSize;

			return Bitmap.createBitmap(bitmap, x, y, width, height);
		}
	}

	public List<CardDetailEntity> getList() {
		return list;
	}

	// Inserts line breaks so each line fits the screen width minus the view's padding, measured
	// with the view's paint one character at a time.
	private String autoSplitText(CharSequence charSequence, TextView tv) {
		final String rawText = charSequence.toString();

		final Paint tvPaint = tv.getPaint();

		WindowManager manager = ((Activity) context).getWindowManager();
		DisplayMetrics outMetrics = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		final float tvWidth = width - tv.getPaddingLeft()
				- tv.getPaddingRight();

		final String[] rawTextLines = rawText.replaceAll("\r", "").split("\n");

		final StringBuilder sbNewText = new StringBuilder();

		for (final String rawTextLine : rawTextLines) {
			if (tvPaint.measureText(rawTextLine) <= tvWidth) {
				sbNewText.append(rawTextLine);
			} else {
				float lineWidth = 0;

				for (int cnt = 0; cnt != rawTextLine.length(); ++cnt) {
					final char ch = rawTextLine.charAt(cnt);
					lineWidth += tvPaint.measureText(String.valueOf(ch));
					if (lineWidth <= tvWidth) {

						sbNewText.append(ch);

					} else {
						sbNewText.append("\n");
						lineWidth = 0;
						// Steps back so the character that overflowed is measured again at the
						// start of the new line.
						--cnt;
					}
				}
			}
			sbNewText.append("\n");
		}

		// Drops the newline added after the last line when the input did not end with one.
		if (!rawText.endsWith("\n")) {
			sbNewText.deleteCharAt(sbNewText.length() - 1);
		}

		return sbNewText.toString();
	}

}
