/*
 * Binds a list of card entities to recycled card_child rows and wires each row's taps to the
 * detail, author, theme and image pager screens. getView fills a row from one card: it lays out
 * the image grid, decodes the URL-encoded title and content, formats counts and dates, and sets
 * the select checkbox. Praise and uncollect taps store the card id, action code and token in
 * fields, then run a Runnable that reads them and sends an asynchronous GET. In select mode,
 * deleteList collects the ids of chosen cards, and allCb shows whether every card is chosen. The
 * flag setters only take effect the next time getView runs.
 */
package com.rendavan.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.util.MethodUtil;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.LoadingListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.squareup.okhttp.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

@SuppressLint({ "InflateParams", "SimpleDateFormat", "RtlHardcoded" })
public class DetailCardAdapter extends BaseAdapter implements View.OnClickListener {
	// Held by reference: setList swaps it, and a successful uncollect removes entries from it.
	private List<CardDetailEntity> list;
	private LayoutInflater layoutInflater;
	private Animation animation;
	// Pixel sizes read from dimens. margin is the grid's outer inset and marginBg is the spacing
	// around each image.
	private int margin = 0, marginBg = 0;
	private Context context;
	private boolean isShowTopLine;
	// The "+1" indicator of the last praised row, saved so the delayed runnable in onClick can
	// hide it.
	private TextView tv_one;
	// Action code written by onClick and read by run: 1 when praise is added, 3 when it is
	// removed.
	private int type = 0;
	private int id = 0;
	private String token = "";
	private boolean isCollection;
	// Text view inside the shared toast t, reused for every message this adapter shows.
	private TextView tv;
	private Toast t;
	// When set, detail screens are started from this fragment, so it receives their results.
	private Fragment frg;
	// A value of 2 leaves author taps unbound and 1 leaves theme taps unbound.
	private int listType;
	// Only the CheckBox constructor sets this. The select-mode row click dereferences it, so only
	// adapters built that way should enter select mode.
	private CheckBox allCb;
	// Select-mode flags. isAll drives the checkboxes until clickItem is set, and delInit forces
	// them unchecked.
	private boolean isAll, canSelect, clickItem, delInit;
	private int mPosition;
	// Ids of selected cards, compared by value. getDeleteList hands out this same list.
	private List<Integer> deleteList = new ArrayList<Integer>();

	// Id of the card being uncollected, saved for collectionRun together with mPosition.
	private int cardId;
	private static ImageLoadingListenerImpl imageLoadingListener;

	// Loads the praise animation, converts the dimens to whole pixels by truncation, and grabs the
	// toast with its text view.
	public DetailCardAdapter(Context context, List<CardDetailEntity> list, boolean showTopLine) {
		this.list = list;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		animation = AnimationUtils.loadAnimation(context, R.anim.show_one);
		margin = (int) context.getResources().getDimension(R.dimen.card_margin_left);
		marginBg = (int) context.getResources().getDimension(R.dimen.card_img_bg_margin);
		isShowTopLine = showTopLine;
		t = MethodUtil.getToast(context);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		imageLoadingListener =new ImageLoadingListenerImpl();
	}

	// Same setup as the first constructor, plus the fragment used to start detail screens for
	// results.
	public DetailCardAdapter(Context context, List<CardDetailEntity> list, boolean showTopLine, Fragment frg) {
		this.list = list;
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		animation = AnimationUtils.loadAnimation(context, R.anim.show_one);
		margin = (int) context.getResources().getDimension(R.dimen.card_margin_left);
		marginBg = (int) context.getResources().getDimension(R.dimen.card_img_bg_margin);
		isShowTopLine = showTopLine;
		t = MethodUtil.getToast(context);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		this.frg = frg;
		imageLoadingListener =new ImageLoadingListenerImpl();
	}

	// Collection mode shows each row's collect control and hides its time.
	public DetailCardAdapter(Context context, List<CardDetailEntity> list, boolean showTopLine, boolean isCollection) {
		this(context, list, showTopLine);
		this.isCollection = isCollection;
	}

	public DetailCardAdapter(Context context, List<CardDetailEntity> list, boolean showTopLine, int listType) {
		this(context, list, showTopLine);
		this.listType = listType;
	}

	public DetailCardAdapter(Context context, List<CardDetailEntity> list, CheckBox allCb) {
		this(context, list, false);
		this.allCb = allCb;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem then returns null, while an out-of-range position
		// still throws.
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

	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CardView cardView;
		// Holder pattern: child views are looked up once per inflated row and kept in its tag.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.card_child, null);
			cardView = new CardView();
			cardView.cardImgLayout = (LinearLayout) convertView.findViewById(R.id.card_img_layout);
			cardView.cardTitle = (TextView) convertView.findViewById(R.id.card_title);
			cardView.cardContent = (TextView) convertView.findViewById(R.id.card_content);
			cardView.cardTheme = (TextView) convertView.findViewById(R.id.label_name);
			cardView.themeLayout = convertView.findViewById(R.id.theme_layout);
			cardView.cardTime = (TextView) convertView.findViewById(R.id.time);
			cardView.cardUserImg = (CircularImageView) convertView.findViewById(R.id.user_img);
			cardView.cardUserName = (TextView) convertView.findViewById(R.id.user_name);
			cardView.greatTotal = (TextView) convertView.findViewById(R.id.great_total);
			cardView.replyTotal = (TextView) convertView.findViewById(R.id.reply_total);
			cardView.replyLayout = convertView.findViewById(R.id.reply_layout);
			cardView.cardDetail = convertView.findViewById(R.id.card_content_layout);
			cardView.greatView = convertView.findViewById(R.id.great_layout);
			cardView.tv_one = (TextView) convertView.findViewById(R.id.tv_one);
			cardView.greatImg = (ImageView) convertView.findViewById(R.id.great_img);
			cardView.line = convertView.findViewById(R.id.bottom_line);
			cardView.line1 = convertView.findViewById(R.id.top_line);
			cardView.cardCollectionView = convertView.findViewById(R.id.card_collection);
			cardView.selectCb = (CheckBox) convertView.findViewById(R.id.card_checkbox);
			cardView.topLine1 = convertView.findViewById(R.id.top_line1);
			convertView.setTag(cardView);
		} else
			cardView = (CardView) convertView.getTag();

		cardView.line.setOnClickListener(this);

		// Final so that the listeners created below capture this row's card.
		final CardDetailEntity card = list.get(position);

		if (isCollection) {
			cardView.cardCollectionView.setVisibility(View.VISIBLE);
			cardView.cardTime.setVisibility(View.GONE);
		} else {
			cardView.cardCollectionView.setVisibility(View.GONE);
			cardView.cardTime.setVisibility(View.VISIBLE);
		}

		if (canSelect) {
			cardView.selectCb.setVisibility(View.VISIBLE);
			// The checkbox image follows membership in deleteList, so a recycled row shows the
			// state of its current card.
			if (deleteList.contains(list.get(position).getId())) {
				cardView.selectCb.setButtonDrawable(R.drawable.select_yes); 
			} else
				cardView.selectCb.setButtonDrawable(R.drawable.select_no);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Once a row has been tapped, later getView calls stop forcing isAll onto
					// every checkbox.
					clickItem = true;
					CheckBox cb = (CheckBox) v.findViewById(R.id.card_checkbox);
					// The checkbox is made non-clickable so that taps reach this row listener.
					cb.setClickable(false);
					if (!deleteList.contains(list.get(position).getId())) {
						deleteList.add(list.get(position).getId());
						cb.setChecked(true);
						cb.setButtonDrawable(R.drawable.select_yes);
					} else {
						// Integer.valueOf makes this List.remove(Object), which removes the id; an
						// int would remove by index.
						deleteList.remove(Integer.valueOf(list.get(position).getId()));
						cb.setChecked(false);
						cb.setButtonDrawable(R.drawable.select_no);
					}

					// The all checkbox is on only when the counts match, e.g. 3 selected out of 3
					// cards.
					if (deleteList.size() == list.size()) {
						allCb.setButtonDrawable(R.drawable.select_yes);
					} else {
						allCb.setButtonDrawable(R.drawable.select_no);
					}
				}
			});

		} else {
			cardView.selectCb.setVisibility(View.GONE);
			// 卡片详情页面
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Id 0 marks a card still being sent (its date reads "正在发送"), so it opens
					// nothing. Detail opens with request code 0.
					if (!canSelect && card.getId() != 0) {
						Intent i = new Intent(context, CardDetailActivity.class);
						i.putExtra("cardId", card.getId());
						i.putExtra("cardDate", card.getCreatedDate());
						i.putExtra("position", position);
						if (frg != null)
							frg.startActivityForResult(i, 0);
						else
							((Activity) context).startActivityForResult(i, 0);
					}
				}
			});
		}

		// Clearing delInit here means the reset below only applies once clickItem is set.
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

		// Position and id go into fields because collectionRun takes no arguments.
		cardView.cardCollectionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mPosition = position;
				cardId = card.getId();
				collectionRun.run();
			}
		});

		if (card.getImages().size() == 0)
			cardView.cardImgLayout.setVisibility(View.GONE);
		else {
			cardView.cardImgLayout.setVisibility(View.VISIBLE);
			cardView.cardImgLayout.removeAllViews();
			// Needs context to be an Activity in order to read the screen width.
			WindowManager windowManager = ((Activity) context).getWindowManager();
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			int deviceWidth = dm.widthPixels;
			int num;
			// Columns per row: 1 image gives 1, 2 gives 2, 3 gives 3, 4 gives a 2x2 grid, and 5 or
			// more give 3.
			if (card.getImages().size() == 4)
				num = 2;
			else if (card.getImages().size() > 2 && card.getImages().size() != 4)
				num = 3;
			else
				num = card.getImages().size();

			// Example: width 1080, margin 30, num 3 gives (1080-60)/3 = 340; with marginBg 10,
			// each image is 320 square.
			int width = (deviceWidth - margin * 2) / num;
			int newWidth = width - marginBg * 2;

			int size = card.getImages().size();
			LinearLayout.LayoutParams mParams = null;
			LinearLayout lineLayout = null;
			final ArrayList<String> imageUrls = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				// A lone image gets a square as wide as the whole inset width.
				if (card.getImages().size() > 1)
					mParams = new LinearLayout.LayoutParams(newWidth, newWidth);
				else
					mParams = new LinearLayout.LayoutParams(deviceWidth - margin * 2, deviceWidth - margin * 2);
				// A new row layout starts every num images. The previous row is attached when the
				// next one starts, and the last row is attached after its final image.
				if (i == 0)
					lineLayout = new LinearLayout(context);
				else if (i % num == 0) {
					cardView.cardImgLayout.addView(lineLayout);
					lineLayout = new LinearLayout(context);
				}
				View view = layoutInflater.inflate(R.layout.card_img_child, null);
				String imgUrl = card.getImages().get(i).getThumbnailPath();
				ImageView imageView = (ImageView) view.findViewById(R.id.card_img);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				// With 3 columns, the inner margins are doubled.
				int value = 1;
				if (num == 3)
					value = 2;
				else if (num == 2)
					value = 1;

				// The first column gets a marginBg left margin and a marginBg*value right margin,
				// and the last column mirrors that with no right margin. With one column, every
				// image takes the first branch.
				if (i % num == 0)
					mParams.setMargins(marginBg, marginBg, marginBg * value, marginBg * 2);
				else if (i % num == (num - 1))
					mParams.setMargins(marginBg * value, marginBg, 0, marginBg * 2);
				else
					mParams.setMargins(0, marginBg, 0, marginBg * 2);

				imageView.setLayoutParams(mParams);
				// The index in the tag tells the pager which image to open first.
				imageView.setTag(i);

				// Thumbnails are displayed, but full paths are collected in order; the list is
				// complete before any tap can read it.
				imageUrls.add(card.getImages().get(i).getPath());

				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(context, ImagePagerActivity.class);
						i.putExtra("image_urls", imageUrls);
						i.putExtra("image_index", ((Integer) v.getTag()).intValue());
						context.startActivity(i);
						((Activity) context).overridePendingTransition(R.anim.img_out, R.anim.img_in);
					}
				});
				// In select mode, images ignore taps so the row click toggles selection.
				if (canSelect)
					imageView.setClickable(false);
				else
					imageView.setClickable(true);

				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.color.card_list_line_color)
						.showImageOnFail(R.color.card_list_line_color).cacheInMemory(true).cacheOnDisk(true)
						.resetViewBeforeLoading(true).bitmapConfig(Bitmap.Config.RGB_565).build();
				// The shared listener records each URI the first time its image loads.
				ImageLoader.getInstance().displayImage(imgUrl, imageView, options,imageLoadingListener);

				if (card.getImages().size() == 1)
					cardView.cardImgLayout.setGravity(Gravity.LEFT);
				else
					cardView.cardImgLayout.setGravity(Gravity.CENTER);

				lineLayout.addView(view);
				if (i == size - 1)
					cardView.cardImgLayout.addView(lineLayout);
			}
		}

		// 设置用户头像
		if (card.getUser().getAvatar() != null)
			MethodUtil.setImgBitmap(cardView.cardUserImg, card.getUser().getAvatar(), R.drawable.user_test);
		if (listType != 2) {
			cardView.cardUserImg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(context, AuthorDetailActivity.class);
					i.putExtra("userId", card.getUser().getId());
					context.startActivity(i);
				}
			});
			cardView.cardUserName.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(context, AuthorDetailActivity.class);
					i.putExtra("userId", card.getUser().getId());
					context.startActivity(i);
				}
			});
		}
		if (listType != 1) {
			cardView.themeLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent i = new Intent(context, ThemeActivity.class);
					i.putExtra("themeId", card.getTheme().getId());
					i.putExtra("themeName", card.getTheme().getTitle());
					context.startActivity(i);
				}
			});
		}

		// Opens the detail screen with isComment set, skipping unsent cards with id 0.
		cardView.replyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (card.getId() != 0) {
					Intent i = new Intent(context, CardDetailActivity.class);
					i.putExtra("isComment", true);
					i.putExtra("cardId", card.getId());
					i.putExtra("position", position);
					if (frg != null)
						frg.startActivityForResult(i, 0);
					else
						((Activity) context).startActivityForResult(i, 0);
				}
			}
		});
		// The adapter's onClick handles praise, and only cards with positive ids bind it.
		if (card.getId() > 0)
			cardView.greatView.setOnClickListener(this);

		// Select mode disables the inner controls so that every tap lands on the row.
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

		// Tag chain read by onClick: greatView points to tv_one, and tv_one points to the card.
		cardView.tv_one.setTag(card);
		cardView.greatView.setTag(cardView.tv_one);

		if (card.getTitle() != null) {
			String str = "";
			try {
				// A '%' not followed by two hex digits becomes "%25", so URLDecoder does not
				// reject it. For example, "50%off" decodes back to "50%off".
				str = URLDecoder.decode(card.getTitle().replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			cardView.cardTitle.setText(str);

			str = "";
			try {
				str = URLDecoder.decode(card.getContent().replaceAll("%(?![0-9a-fA-F]{2})", "%25"), "UTF-8").toString()
						.trim();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			Log.v("wjq", "str " + str.indexOf("<p>") + " last = " + str.lastIndexOf("</p>"));
			// Keeps the text after the first "<p>" and drops the last four characters, which is
			// the closing tag when the string ends with it. For example, "<p>hi</p>" becomes "hi".
			if (str.indexOf("<p>") != -1 && str.lastIndexOf("</p>") != -1)
				str = str.substring(str.indexOf("<p>") + 3, str.length() - 4);
			Log.v("wjq", "contentStr = " + str);
			cardView.cardContent.setText(str);
			Log.v("lfj", "length = " + str.length() + " contentStr = " + str);
			// length() reports the text the view actually kept. If a filter left on a recycled
			// view cut it, the text is cut to that length and "..." is added, and the filter grows
			// by three so the ellipsis fits.
			if (str.length() > cardView.cardContent.length()) {
				str = str.substring(0, cardView.cardContent.length()) + "...";
				cardView.cardContent.setFilters(new InputFilter[] { new InputFilter.LengthFilter(str.length()) });
				cardView.cardContent.setText(str);
			}

			// Counts above 9999 are shown in ten-thousands by integer division: 12345 becomes
			// "1万", and 9999 stays "9999".
			int i_str = card.getPraiseCount();
			String praiseCountStr;
			if (i_str > 9999)
				praiseCountStr = (i_str / 10000) + "万";
			else
				praiseCountStr = i_str + "";

			i_str = card.getCommentCount();
			String cmtCountStr;
			if (i_str > 9999)
				cmtCountStr = (i_str / 10000) + "万";
			else
				cmtCountStr = i_str + "";

			cardView.greatTotal.setText(praiseCountStr);
			cardView.replyTotal.setText(cmtCountStr);

			cardView.cardTheme.setText(card.getTheme().getTitle());

			// A null date shows blank. Unsent cards show "正在发送", and ids below zero or "刚刚" dates
			// show "刚刚". A top-line list reformats the date to MM-dd HH:mm, keeping the raw string
			// if parsing fails; other lists use getPostTime.
			String date = "";
			if (card.getCreatedDate() != null)
				if (card.getId() > 0 && !card.getCreatedDate().equals("刚刚"))
					if (isShowTopLine) {
						SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date1 = null;
						try {
							date1 = sf.parse(card.getCreatedDate());
						} catch (ParseException e) {
							e.printStackTrace();
						}
						SimpleDateFormat sf2 = new SimpleDateFormat("MM-dd HH:mm");
						if (date1 == null)
							date = card.getCreatedDate();
						else
							date = sf2.format(date1);
					} else
						date = MethodUtil.getPostTime(card.getCreatedDate());
				else {
					if (card.getId() == 0)
						date = "正在发送";
					else
						date = "刚刚";
				}
			cardView.cardTime.setText(date);
			cardView.cardUserName.setText(card.getUser().getNickName());
		}

		cardView.cardDetail.setTag(card);

		// The praise icon is on only when a user is logged in and the card has hasActed 1.
		if (MethodUtil.user != null) {
			if (card.getHasActed() == 1)
				cardView.greatImg.setImageResource(R.drawable.great_on);
			else
				cardView.greatImg.setImageResource(R.drawable.great_off);
		} else
			cardView.greatImg.setImageResource(R.drawable.great_off);

		// The last row hides its bottom divider and the first row hides topLine1, unless
		// isShowTopLine brings it back below.
		if (position == list.size() - 1)
			cardView.line.setVisibility(View.GONE);
		else
			cardView.line.setVisibility(View.VISIBLE);

		if (position == 0)
			cardView.topLine1.setVisibility(View.GONE);
		else
			cardView.topLine1.setVisibility(View.VISIBLE);
		
		if (position == 0 && isShowTopLine) {
			cardView.line1.setVisibility(View.VISIBLE);
			cardView.topLine1.setVisibility(View.VISIBLE);
		} else
			cardView.line1.setVisibility(View.GONE);

		return convertView;
	}

	// Only the praise layout is handled. Without a user it shows a hint; otherwise it flips
	// hasActed and the count before the request is sent, and the request runs with type 1 or 3.
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.great_layout:
			tv_one = (TextView) view.getTag();
			final CardDetailEntity card = (CardDetailEntity) tv_one.getTag();
			if (MethodUtil.user == null) {
				tv.setText(R.string.great_hint_text);
				t.show();
			} else {
				tv_one = (TextView) view.getTag();
				if (card.getHasActed() == 0) {
					tv_one.setVisibility(View.VISIBLE);
					tv_one.startAnimation(animation);
				}
				// view is the praise layout, so the count and icon are looked up inside it.
				final TextView total = (TextView) view.findViewById(R.id.great_total);
				final ImageView totalImg = (ImageView) view.findViewById(R.id.great_img);
				id = card.getId();

				if (id != 0) {
					if (card.getHasActed() == 0) {
						type = 1;
						card.setHasActed(1);
						card.setPraiseCount(card.getPraiseCount() + 1);
						totalImg.setImageResource(R.drawable.great_on);
					} else {
						type = 3;
						card.setHasActed(0);
						card.setPraiseCount(card.getPraiseCount() - 1);
						totalImg.setImageResource(R.drawable.great_off);
					}
					int i_str = card.getPraiseCount();
					String str;
					if (i_str > 9999) {
						i_str /= 10000;
						str = i_str + "万";
					} else
						str = i_str + "";
					total.setText(str + "");

					token = MethodUtil.user.getToken();
					run.run();
					// The Handler posts to the thread that delivered the click, hiding the "+1"
					// one second later.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							tv_one.setVisibility(View.GONE);
						}
					}, 1000);
				}
			}
			break;
		default:
			break;
		}

	}

	// Sends the praise toggle for the current id and token. The local change is already shown, and
	// an error leaves it in place.
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			// Copied at send time, so the response toast matches the action actually sent.
			final int type = DetailCardAdapter.this.type;
			OkHttpClientService.getAsyn("http://203.0.113.10/am/api/ActTopic/" + id + "/" + type + "/" + token,
					new ResultCallback<ResponseObject>() {
						@Override
						public void onError(Request arg0, Exception e) {
						}

						@Override
						public void onResponse(ResponseObject response) {
							if (response.getResponse().isSuccess()) {
								if (type == 3)
									tv.setText("啊嘞？");
								else
									tv.setText("阿里嘎多");
								t.show();
							}
						}
					});
		}
	};

	// Uncollects the card at mPosition with action code 2 and needs a logged-in user. On success
	// it drops that card from the list and redraws.
	private Runnable collectionRun = new Runnable() {
		@Override
		public void run() {
			// The entity is taken before the request, so removal targets that object even if
			// positions change meanwhile.
			final CardDetailEntity collected = list.get(mPosition);
			OkHttpClientService.getAsyn("http://203.0.113.10/am/api/CollectTopic/" + cardId + "/2/" + MethodUtil.user.getToken(),
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request arg0, Exception arg1) {
						}

						@Override
						public void onResponse(ResponseObject response) {
							if (response.getResponse().isSuccess()) {
								tv.setText(R.string.collection_fail_toast_text);
								list.remove(collected);
								notifyDataSetChanged();
								t.show();
							}
						}
					});
		}
	};

	// Only swaps the reference; nothing is redrawn until the caller notifies.
	public void setList(List<CardDetailEntity> list) {
		this.list = list;
	}

	// 更新可见卡片的点赞数、评论数及作者信息
	public void updateItem(int position, LoadingListView listView) {
		// Refreshes one row in place from its entity without rebinding the whole list, using the
		// same ten-thousand format as getView.
		CardDetailEntity card = getItem(position);
		int i_str = card.getPraiseCount();
		String praiseCountStr;
		if (card.getPraiseCount() > 9999)
			praiseCountStr = (i_str / 10000) + "万";
		else
			praiseCountStr = i_str + "";
		i_str = card.getCommentCount();
		String cmtCountStr;
		if (i_str > 9999)
			cmtCountStr = (i_str / 10000) + "万";
		else
			cmtCountStr = i_str + "";
		/**
		 * 获取可视区域的可见item的View
		 */
		View view = listView.getChildAt(position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount()));
		// Child index = position − (first visible − headers). For example, position 7 with first
		// visible 5 and one header gives child 3; rows off screen give null and are skipped.
		if (view != null) {
			TextView greatTotal = (TextView) view.findViewById(R.id.great_total);
			TextView replyTotal = (TextView) view.findViewById(R.id.reply_total);
			ImageView greatImg = (ImageView) view.findViewById(R.id.great_img);
			CircularImageView cardUserImg = (CircularImageView) view.findViewById(R.id.user_img);
			TextView cardUserName = (TextView) view.findViewById(R.id.user_name);
			if (greatTotal != null)
				greatTotal.setText(praiseCountStr);
			if (replyTotal != null)
				replyTotal.setText(cmtCountStr);
			if (greatImg != null) {
				if (card.getHasActed() == 1)
					greatImg.setImageResource(R.drawable.great_on);
				else
					greatImg.setImageResource(R.drawable.great_off);
			}

			// 设置用户头像
			if (cardUserImg != null) {
				MethodUtil.setImgBitmap(cardUserImg, card.getUser().getAvatar(), R.drawable.user_test);
			}
			if (cardUserName != null) {
				cardUserName.setText(card.getUser().getNickName());
			}
		}
	}

	// Holder of one row's child views, kept in the row's tag.
	private static class CardView {
		public LinearLayout cardImgLayout;
		public TextView cardTitle;
		public TextView cardContent;
		public TextView cardTheme;
		public View themeLayout;
		public TextView cardTime;
		public CircularImageView cardUserImg;
		public TextView cardUserName;
		public TextView greatTotal;
		public TextView replyTotal;
		public View replyLayout;
		public View cardDetail;
		public View greatView;
		public ImageView greatImg;
		public View line;
		public TextView tv_one;
		public View line1;
		public View cardCollectionView;
		public CheckBox selectCb;
		public View topLine1;
	}

	// Read by getView, so the change shows on the next redraw.
	public void setCanSelect(boolean canSelect) {
		this.canSelect = canSelect;
	}

	// When clickItem is unset, getView checks or unchecks every checkbox according to this.
	public void setAll(boolean isAll) {
		this.isAll = isAll;
	}

	// Setting this false lets isAll drive the checkboxes again and clears delInit on the next
	// bind.
	public void setClickItem(boolean clickItem) {
		this.clickItem = clickItem;
	}

	public List<Integer> getDeleteList() {
		return deleteList;
	}

	// Forces checkboxes unchecked, but only after clickItem is set; otherwise getView clears it.
	public void setDelInit(boolean initDel) {
		this.delInit = initDel;
	}

	public List<CardDetailEntity> getList() {
		return list;
	}

	// Records every image URI the first time a non-null bitmap loads. The list is static and
	// synchronized, so all adapters share it.
	public static class ImageLoadingListenerImpl extends   SimpleImageLoadingListener{
		
		 public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {  
					displayedImages.add(imageUri);
					System.out.println( "===> loading "+imageUri);
				}
			}
		}
	}
}
