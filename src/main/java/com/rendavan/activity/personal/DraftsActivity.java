/*
 * Lists the current user's saved drafts from a local database. Tapping a draft reopens it in the
 * screen that composes that kind of post, and a manage mode allows bulk deletion. initDB loads the
 * shared drafts list and DraftAdapter renders it. The isSelect flag decides whether a row tap
 * opens the draft or toggles it in deleteDrafts. Deletion runs from the delete button to a
 * confirmation dialog to delete_yes_view, which removes the chosen entries from the list and the
 * database. The flags selectAll, clickItem and delInit are set by the select-all box, row taps and
 * deletion, and getView reads them to pick each recycled row's checkbox state.
 */
package com.rendavan.activity.personal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.CommentActivity;
import com.rendavan.activity.daily.ContributeActivity;
import com.rendavan.activity.post.PostInterfaceActivity;
import com.rendavan.db.DBManager;
import com.rendavan.entity.DraftEntity;
import com.rendavan.entity.DraftPicEntity;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity behind the drafts screen; it also serves as the click listener for the header, the
 * bottom bar and the confirmation dialog's buttons.
 */
@SuppressLint({ "ViewHolder", "NewApi", "InflateParams" })
public class DraftsActivity extends Activity implements View.OnClickListener {
	// Key passed to both analytics SDKs; onResume and onPause use the same string so each page
	// start is paired with a page end.
	private String mPageName = "DraftsActivity";
	private View bottomLayout;
	private ImageView hintImg;
	private TextView hintText;
	private View hintView;
	private ListView draftsListView;
	private TextView functionName;
	private View back;
	private View functionView;
	// Pixel side length, read from a dimension resource and truncated to int, used to scale the
	// empty-state image to a square.
	private int bmSize;
	private Bitmap noDataBm;
	private String noDataStr;
	private View maskLayout;
	// True while manage mode is on; getView reads it to choose between selection rows and rows
	// that open the draft.
	private boolean isSelect;
	private DraftAdapter adapter;
	// Set by a row tap in manage mode and cleared by the select-all box; while true, getView stops
	// forcing every checkbox to match selectAll.
	private boolean clickItem;
	// Set after a confirmed deletion; getView then resets checkboxes to unchecked, but only while
	// clickItem is also true, because otherwise getView clears it first.
	private boolean delInit;
	private CheckBox selectCheckBox;
	private int marginTop;
	private int marginBottom;
	// Mirrors the select-all checkbox and decides every row's tick while clickItem is false.
	private boolean selectAll;
	// Built fresh by creatDialog; the delete_yes_view and delete_cancel branches cancel it, and
	// those clicks can only come from a dialog that creatDialog created.
	private AlertDialog dlg;
	// Toast and its text view, kept so the freeze notice can reuse one toast.
	private Toast t;
	private TextView tv;
	private Context mContext;

	private DBManager db;

	// Replaced wholesale by initDB with the query result when a user is logged in; otherwise it
	// keeps its current contents.
	private List<DraftEntity> drafts = new ArrayList<DraftEntity>();
	// Holds references taken from drafts, so the delete branch relies on List.remove(Object)
	// matching them by equals.
	private List<DraftEntity> deleteDrafts = new ArrayList<DraftEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, because init looks up every view with findViewById.
		setContentView(R.layout.drafts_layout);
		init();
	}

	private void init() {
		mContext = this;
		bmSize = (int) getResources().getDimension(R.dimen.no_hint_bm_size);
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		// 初始化数据
		noDataStr = "你暂时还未有草稿...";
		noDataBm = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_data_hint);
		// Replaces the decoded bitmap with a bmSize by bmSize copy for the empty-state hint.
		noDataBm = MethodUtil.resizeImage(noDataBm, bmSize, bmSize);
		marginTop = (int) getResources().getDimension(
				R.dimen.select_margin_top);
		marginBottom = (int) getResources().getDimension(
				R.dimen.select_margin_bottom);

		// 初始化界面数据
		((TextView) findViewById(R.id.rendavan_header_name)).setText("我的草稿");
		findViewById(R.id.rendavan_header_line).setVisibility(View.GONE);
		back = findViewById(R.id.back);
		back.setOnClickListener(this);
		functionName = (TextView) findViewById(R.id.function_name);
		functionName.setText("管理");
		hintView = findViewById(R.id.hint_layout);
		hintImg = (ImageView) findViewById(R.id.hint_img);
		hintText = (TextView) findViewById(R.id.hint_text);
		maskLayout = findViewById(R.id.mask_layout);

		functionView = findViewById(R.id.function_layout);
		functionView.setOnClickListener(this);
		draftsListView = (ListView) findViewById(R.id.drafts_listview);
		// Runs after the views it toggles (functionName, draftsListView, hintView, hintImg,
		// hintText) have been looked up, since initDB changes their visibility.
		initDB();
		adapter = new DraftAdapter();
		draftsListView.setDividerHeight(0);
		draftsListView.setAdapter(adapter);

		selectCheckBox = (CheckBox) findViewById(R.id.all_select);
		findViewById(R.id.delete).setOnClickListener(this);

		// Checking copies every draft into deleteDrafts and unchecking empties it. Both paths
		// reset clickItem and delInit so the following redraw applies selectAll to every row.
		selectCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						selectAll = isChecked;
						clickItem = false;
						delInit = false;
						if (isChecked) {
							buttonView
									.setButtonDrawable(R.drawable.select_yes);
							// Clearing first keeps repeated checks from adding the same draft
							// twice.
							deleteDrafts.clear();
							for (int i = 0; i < drafts.size(); i++) {
								deleteDrafts.add(drafts.get(i));
							}
						} else {
							buttonView.setButtonDrawable(R.drawable.select_no);
							deleteDrafts.clear();
						}
						adapter.notifyDataSetChanged();
					}

				});
		bottomLayout = findViewById(R.id.bottom_layout);

	}

	// Creates the DBManager only once, then reloads the drafts for MethodUtil.user. An empty
	// result hides the list and the manage label and shows the hint image and text. A non-empty
	// result only shows the manage label again.
	private void initDB() {
		if (db == null) {
			db = new DBManager(this);
		}
		if (MethodUtil.user != null) {
			drafts = db.queryCard(MethodUtil.user.getId());
		}
		if (drafts.size() == 0) {
			functionName.setVisibility(View.GONE);
			draftsListView.setVisibility(View.GONE);
			hintView.setVisibility(View.VISIBLE);
			hintImg.setImageBitmap(noDataBm);
			hintText.setText(noDataStr);
		} else {
			functionName.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		// Toggles manage mode. A frozen user only gets the freeze toast and the mode stays as it
		// is.
		case R.id.function_layout:
			if (MethodUtil.user != null) {
				if (MethodUtil.isFreeze()) {
					MethodUtil.showFreezeToast(tv, t, this);
					break;
				}
			}
			RelativeLayout.LayoutParams params;
			// Leaving manage mode hides the bottom bar and drops the bottom margin. deleteDrafts
			// and selectAll are kept as they are.
			if (isSelect) {
				functionName.setText("管理");
				back.setVisibility(View.VISIBLE);
				isSelect = false;
				bottomLayout.setVisibility(View.GONE);
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, marginTop, 0, 0);
				draftsListView.setLayoutParams(params);
			} else {
				functionName.setText("取消");
				back.setVisibility(View.GONE);
				isSelect = true;
				bottomLayout.setVisibility(View.VISIBLE);
				params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				// In manage mode the list reserves marginBottom at its bottom while the bottom bar
				// is visible.
				params.setMargins(0, marginTop, 0, marginBottom);
				draftsListView.setLayoutParams(params);
			}
			adapter.notifyDataSetChanged();
			break;
		// Confirmed deletion: each selected draft is removed from the in-memory list, the adapter
		// is notified, the same entries are deleted from the database, and the selection is
		// emptied with delInit set for the redraw.
		case R.id.delete_yes_view:
			if (deleteDrafts.size() > 0) {
				for (int i = 0; i < deleteDrafts.size(); i++) {
					drafts.remove(deleteDrafts.get(i));
				}
				adapter.notifyDataSetChanged();
				db.deleteDrafts(deleteDrafts);
				deleteDrafts.clear();

				delInit = true;
			}
			// Runs even when nothing was deleted. An empty list hides the manage button, bottom
			// bar and list, and shows the hint.
			if (drafts.size() == 0) {
				functionView.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);
				draftsListView.setVisibility(View.GONE);
				back.setVisibility(View.VISIBLE);
				hintView.setVisibility(View.VISIBLE);
			}
			// Whatever the outcome, the screen returns to normal mode with the same layout as
			// leaving manage mode by hand.
			functionName.setText("管理");
			back.setVisibility(View.VISIBLE);
			isSelect = false;
			bottomLayout.setVisibility(View.GONE);
			params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, marginTop, 0, 0);
			draftsListView.setLayoutParams(params);

			// Cancelling triggers the dismiss listener set in creatDialog, which hides the mask.
			dlg.cancel();
			break;
		case R.id.delete_cancel:
			dlg.cancel();
			break;
		// With nothing selected the delete button does nothing. A frozen user gets the toast
		// instead of the confirmation dialog.
		case R.id.delete:
			if (deleteDrafts.size() == 0) {
				break;
			}
			if (MethodUtil.user != null) {
				if (MethodUtil.isFreeze()) {
					MethodUtil.showFreezeToast(tv, t, this);
					break;
				}
			}
			creatDialog();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		TCAgent.onPageStart(this, mPageName);
		// Reloads from the database on every resume, so drafts changed in another screen appear on
		// return.
		initDB();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}

	// Colours the reply target in a text built as a two-character prefix, then '@', the name and
	// ':'. Example: "回复@Amy:hi" with name "Amy" gives a span from 2 to 3+3=6, which colours "@Amy"
	// but not the colon. If the text is shorter than nickName.length()+3, setSpan throws
	// IndexOutOfBoundsException.
	private void updateTextViewColor(TextView tv, String nickName) {
		String comment = tv.getText().toString();
		SpannableStringBuilder builder = SpannableStringBuilder
				.valueOf(comment);
		ForegroundColorSpan redSpan = new ForegroundColorSpan(
				ContextCompat.getColor(mContext, R.color.orange));
		builder.setSpan(redSpan, 2, nickName.length() + 3,
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tv.setText(builder);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the empty-state bitmap's pixel memory when the activity is destroyed.
		if (noDataBm != null) {
			noDataBm.recycle();
			noDataBm = null;
		}
	}

	// Reads the activity's drafts field directly, so a list replaced by initDB shows up after
	// notifyDataSetChanged. getItem returns the position, not the entity.
	private class DraftAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return drafts.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup arg2) {
			DraftView dv;
			// View-holder pattern: the row layout is inflated once and its child views are cached
			// in a DraftView stored as the tag. Later calls reuse that holder.
			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(
						R.layout.drafts_child, null);
				dv = new DraftView();
				dv.title = (TextView) view.findViewById(R.id.card_title);
				dv.content = (TextView) view.findViewById(R.id.card_content);
				dv.time = (TextView) view.findViewById(R.id.card_date);
				dv.updateView = (ImageView) view.findViewById(R.id.update_card);
				dv.cardLayout = view.findViewById(R.id.card_layout);
				dv.topicName = (TextView) view.findViewById(R.id.topic_name);
				dv.topicTitle = (TextView) view.findViewById(R.id.topic_title);
				dv.cardImg = (ImageView) view.findViewById(R.id.topic_pic);
				dv.draftsCheckbox = (CheckBox) view.findViewById(R.id.drafts_checkbox);
				view.setTag(dv);
			} else {
				dv = (DraftView) view.getTag();
			}
			// Final so the click listeners below capture this row's draft.
			final DraftEntity draft = drafts.get(position);
			// Manage mode: a row tap toggles selection instead of opening the draft. Content is
			// rendered per type much as in normal mode.
			if (isSelect) {
				dv.draftsCheckbox.setVisibility(View.VISIBLE);
				// The initial drawable comes from deleteDrafts membership, but the clickItem and
				// delInit blocks at the end of getView may overwrite it.
				if (deleteDrafts.contains(drafts.get(position))) {
					dv.draftsCheckbox.setButtonDrawable(R.drawable.select_yes);
				} else {
					dv.draftsCheckbox.setButtonDrawable(R.drawable.select_no);
				}
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						clickItem = true;
						delInit = false;
						CheckBox checkBox = (CheckBox) arg0
								.findViewById(R.id.drafts_checkbox);
						// deleteDrafts decides whether this tap adds or removes the draft, since a
						// recycled row's checked state may belong to another draft.
						if (!deleteDrafts.contains(drafts.get(position))) {
							deleteDrafts.add(drafts.get(position));
							checkBox.setChecked(true);
							checkBox.setButtonDrawable(R.drawable.select_yes);
						} else {
							deleteDrafts.remove(drafts.get(position));
							checkBox.setChecked(false);
							checkBox.setButtonDrawable(R.drawable.select_no);
						}
						// Only the select-all box's drawable is updated, without setChecked, so
						// its listener does not fire and deleteDrafts is not rebuilt.
						if (deleteDrafts.size() == drafts.size()) {
							selectCheckBox
									.setButtonDrawable(R.drawable.select_yes);
						} else {
							selectCheckBox
									.setButtonDrawable(R.drawable.select_no);
						}
					}
				});
				// Types 2, 4 and 5 show the card area with the first stored picture. Type 1 and
				// every other value, including 3 in this mode, are shown as text only.
				if (draft.getType() == 1) {
					dv.cardLayout.setVisibility(View.GONE);
					dv.title.setText("脑洞");
					dv.content.setText(draft.getTitle());
					dv.time.setText(draft.getTime());
				} else if (draft.getType() == 2) {
					dv.title.setText("评论");
					dv.cardLayout.setVisibility(View.VISIBLE);
					// A non-null reply name adds the reply prefix and the coloured "@name" span;
					// otherwise only the content is shown.
					if (draft.getReplyName() != null) {
						dv.content.setText("回复@" + draft.getReplyName() + ":"
								+ draft.getContent());
						updateTextViewColor(dv.content, draft.getReplyName());
					} else {
						dv.content.setText(draft.getContent());
					}
					dv.topicName.setTextColor(ContextCompat.getColor(mContext,
							R.color.orange));
					dv.topicName.setText("@" + draft.getCardName());
					dv.topicTitle.setText(draft.getTitle());
					// Picture addresses are queried for every bind, and only the first address is
					// loaded into the card image.
					List<DraftPicEntity> pics = db.queryPicAdr(draft.getId());
					dv.time.setText(draft.getTime());
					if (pics != null && pics.size() > 0) {
						MethodUtil.setImgBitmap(dv.cardImg,
								pics.get(0).getAdr(), R.drawable.daily_top_img1);
					}
				} else if (draft.getType() == 4) {
					dv.title.setText("评论");
					dv.cardLayout.setVisibility(View.VISIBLE);
					// Types 4 and 5 mark a reply by a non-zero replyUserId and show the prefix
					// without a name.
					if (draft.getReplyUserId() != 0) {
						dv.content.setText("回复 :" + draft.getContent());
					} else {
						dv.content.setText(draft.getContent());
					}
					dv.topicName.setText("任务");
					dv.topicName.setTextColor(ContextCompat.getColor(mContext,
							R.color.text_black));
					List<DraftPicEntity> pics = db.queryPicAdr(draft.getId());
					dv.time.setText(draft.getTime());
					if (pics != null && pics.size() > 0) {
						MethodUtil.setImgBitmap(dv.cardImg,
								pics.get(0).getAdr(), R.drawable.daily_top_img1);
					}
				} else if (draft.getType() == 5) {
					dv.title.setText("评论");
					dv.cardLayout.setVisibility(View.VISIBLE);
					if (draft.getReplyUserId() != 0) {
						dv.content.setText("回复 :" + draft.getContent());
					} else {
						dv.content.setText(draft.getContent());
					}
					dv.topicName.setText("课堂");
					dv.topicName.setTextColor(ContextCompat.getColor(mContext,
							R.color.text_black));
					List<DraftPicEntity> pics = db.queryPicAdr(draft.getId());
					dv.time.setText(draft.getTime());
					if (pics != null && pics.size() > 0) {
						MethodUtil.setImgBitmap(dv.cardImg,
								pics.get(0).getAdr(), R.drawable.daily_top_img1);
					}
				} else {
					dv.cardLayout.setVisibility(View.GONE);
					dv.title.setText("投稿");
					dv.content.setText(draft.getTitle());
					dv.time.setText(draft.getTime());
				}
			} else {
				// Normal mode hides the checkbox and gives each type a click listener. The
				// listener opens the matching editor with the draft's fields and its draftId.
				dv.draftsCheckbox.setVisibility(View.GONE);
				if (draft.getType() == 1) {
					dv.cardLayout.setVisibility(View.GONE);
					dv.title.setText("脑洞");
					dv.content.setText(draft.getTitle());
					dv.time.setText(draft.getTime());
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mContext,
									PostInterfaceActivity.class);
							intent.putExtra("content", draft.getContent());
							intent.putExtra("title", draft.getTitle());
							intent.putExtra("themeId", draft.getThemeId());
							intent.putExtra("themeName", draft.getThemeName());
							intent.putExtra("draftId", draft.getId());
							mContext.startActivity(intent);
						}
					});
				} else if (draft.getType() == 2) {
					dv.title.setText("评论");
					dv.cardLayout.setVisibility(View.VISIBLE);
					if (draft.getReplyName() != null) {
						dv.content.setText("回复@" + draft.getReplyName() + ":"
								+ draft.getContent());
						updateTextViewColor(dv.content, draft.getReplyName());
					} else {
						dv.content.setText(draft.getContent());
					}
					dv.topicName.setText("@" + draft.getCardName());
					dv.topicName.setTextColor(ContextCompat.getColor(mContext,
							R.color.orange));
					dv.topicTitle.setText(draft.getTitle());
					List<DraftPicEntity> pics = db.queryPicAdr(draft.getId());
					dv.time.setText(draft.getTime());
					if (pics != null && pics.size() > 0) {
						MethodUtil.setImgBitmap(dv.cardImg,
								pics.get(0).getAdr(), R.drawable.daily_top_img1);
					}
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mContext,
									CommentActivity.class);
							intent.putExtra("draft_content", draft.getContent());
							// Types 2, 4 and 5 all pass getCardId, under the keys "cardId",
							// "voteId" and "classId" in turn.
							intent.putExtra("cardId", draft.getCardId());
							intent.putExtra("replyUserId",
									draft.getReplyUserId());
							intent.putExtra("replyCommentId",
									draft.getReplyCommentId());
							intent.putExtra("draftId", draft.getId());
							mContext.startActivity(intent);
						}
					});
				} else if (draft.getType() == 3) {
					dv.cardLayout.setVisibility(View.GONE);
					dv.title.setText("投稿");
					dv.content.setText(draft.getTitle());
					dv.time.setText(draft.getTime());
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mContext,
									ContributeActivity.class);
							intent.putExtra("content", draft.getContent());
							intent.putExtra("title", draft.getTitle());
							intent.putExtra("themeId", draft.getThemeId());
							intent.putExtra("themeName", draft.getThemeName());
							intent.putExtra("draftId", draft.getId());
							// Contribution drafts also pass the vote id under the key "id".
							intent.putExtra("id", draft.getVoteId());
							mContext.startActivity(intent);
						}
					});
				} else if (draft.getType() == 4) {
					dv.title.setText("评论");
					dv.cardLayout.setVisibility(View.VISIBLE);
					if (draft.getReplyUserId() != 0) {
						dv.content.setText("回复 :" + draft.getContent());
					} else {
						dv.content.setText(draft.getContent());
					}
					dv.topicName.setText("任务");
					dv.topicName.setTextColor(ContextCompat.getColor(mContext,
							R.color.text_black));
					dv.topicTitle.setText(draft.getTitle());
					List<DraftPicEntity> pics = db.queryPicAdr(draft.getId());
					dv.time.setText(draft.getTime());
					if (pics != null && pics.size() > 0) {
						MethodUtil.setImgBitmap(dv.cardImg,
								pics.get(0).getAdr(), R.drawable.daily_top_img1);
					}
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mContext,
									CommentActivity.class);
							intent.putExtra("draft_content", draft.getContent());
							intent.putExtra("voteId", draft.getCardId());
							intent.putExtra("replyUserId",
									draft.getReplyUserId());
							intent.putExtra("replyCommentId",
									draft.getReplyCommentId());
							intent.putExtra("draftId", draft.getId());
							mContext.startActivity(intent);
						}
					});
				} else if (draft.getType() == 5) {
					dv.title.setText("评论");
					dv.cardLayout.setVisibility(View.VISIBLE);
					if (draft.getReplyUserId() != 0) {
						dv.content.setText("回复 :" + draft.getContent());
					} else {
						dv.content.setText(draft.getContent());
					}
					dv.topicName.setTextColor(ContextCompat.getColor(mContext,
							R.color.text_black));
					dv.topicName.setText("课堂");
					dv.topicTitle.setText(draft.getTitle());
					List<DraftPicEntity> pics = db.queryPicAdr(draft.getId());
					dv.time.setText(draft.getTime());
					if (pics != null && pics.size() > 0) {
						MethodUtil.setImgBitmap(dv.cardImg,
								pics.get(0).getAdr(), R.drawable.daily_top_img1);
					}
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(mContext,
									CommentActivity.class);
							intent.putExtra("draft_content", draft.getContent());
							intent.putExtra("classId", draft.getCardId());
							intent.putExtra("replyUserId",
									draft.getReplyUserId());
							intent.putExtra("replyCommentId",
									draft.getReplyCommentId());
							intent.putExtra("draftId", draft.getId());
							mContext.startActivity(intent);
						}
					});
				}
			}

			// Until a row is tapped after the last select-all change, every bound row follows
			// selectAll. For example, checking select-all leaves clickItem false, so each row
			// drawn shows select_yes.
			if (!clickItem) {
				delInit = false;
				if (selectAll) {
					dv.draftsCheckbox.setChecked(true);
					dv.draftsCheckbox.setButtonDrawable(R.drawable.select_yes);
				} else {
					dv.draftsCheckbox.setChecked(false);
					dv.draftsCheckbox.setButtonDrawable(R.drawable.select_no);
				}
			}

			// Reached with delInit true only when clickItem is true, because the block above
			// clears delInit otherwise. After a deletion that followed row taps, every redrawn row
			// shows as unchecked.
			if (delInit) {
				dv.draftsCheckbox.setChecked(false);
				dv.draftsCheckbox.setButtonDrawable(R.drawable.select_no);
			}

			return view;
		}

		/**
		 * Holder for a row's child views, created once per inflated row and kept as its tag.
		 */
		private class DraftView {
			private TextView title;
			private TextView content;
			private TextView time;
			private ImageView updateView;
			private View cardLayout;
			private TextView topicName;
			private TextView topicTitle;
			private ImageView cardImg;
			private CheckBox draftsCheckbox;
		}

	}

	// Builds a new confirmation dialog on each delete request. Because it is not cancelable, only
	// its two buttons close it, and the mask stays visible until it is dismissed.
	private void creatDialog() {
		dlg = new AlertDialog.Builder(this, R.style.loadingdialog).create();
		dlg.show();
		dlg.setCancelable(false);
		View diaView = LayoutInflater.from(this).inflate(
				R.layout.delete_dialog, null);
		diaView.findViewById(R.id.delete_yes_view).setOnClickListener(this);
		diaView.findViewById(R.id.delete_cancel).setOnClickListener(this);
		// Set after show(), replacing the dialog's default content with the delete_dialog layout
		// whose buttons were wired above.
		dlg.setContentView(diaView);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				maskLayout.setVisibility(View.GONE);
			}
		});
		// Shows the mask behind the dialog; the dismiss listener hides it again.
		maskLayout.setVisibility(View.VISIBLE);
	}

}
