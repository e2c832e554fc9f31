/*
 * Composes and sends a comment or reply on a topic, vote or class, optionally with one attached
 * image and with emoji or kaomoji inserted from panels. onCreate reads the target ids from the
 * intent and picks the endpoint and draft type, and initView wires the editor, counter and
 * buttons. A send click builds a JSON body into jsonComment and runs commentRun. On success, the
 * matching draft is deleted, the text and send time are returned to the caller, and points may be
 * claimed through mIntegralSaveRun, which reuses jsonComment. Leaving with unsent new text offers
 * a popup to save it as a draft in the local database.
 */
package com.rendavan.activity.brooderbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.post.ImageGridActivity;
import com.rendavan.db.DBManager;
import com.rendavan.entity.DraftEntity;
import com.rendavan.entity.SigninStatus;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.Bimp;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.InputMethodRelativeLayout;
import com.rendavan.widget.emoji.ParseEmojiMsgUtil;
import com.rendavan.widget.emoji.SelectFaceHelper;
import com.rendavan.widget.emoji.SelectYanHelper;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The activity is the click listener for its own buttons and for the draft popup's buttons, all
 * routed through one onClick switch. It also receives keyboard open/close events from the edit
 * layout, which drive when the emoji panels appear.
 */
@SuppressLint("SimpleDateFormat")
public class CommentActivity extends Activity implements View.OnClickListener,
		InputMethodRelativeLayout.OnSizeChangedListener {

	private String mPageName= "CommentActivity";

	private TextView functionName;
	private EditText commentEdit;
	private TextView totalNum;
	private View totalView, deleteView;
	private ImageView mCommentImageView;

	private View addLayout, maskLayout;
	private PopupWindow popWindow;
	private View mImeView;
	private InputMethodRelativeLayout layout;

	private Context mContext;
	private TextView tv;
	private Toast t;

	private String mCommentUrl;
	private String jsonComment;
	private long sysTime;
	private int cardId, classId;
	private int voteId;
	private int draftId;
	private int mId;
	/**
	 * Draft type code stored with saved drafts: 2 by default and for topics, 4 for votes and 5 for
	 * classes, chosen in onCreate.
	 */
	private int mDraftType = 2;

	private ImageView mFaceView;
	private TextView mYanView;

	private String cardName, picPath;

	private View addFaceToolView, addYanToolView;
	private SelectFaceHelper mFaceHelper;
	private SelectYanHelper mYanHelper;

	private DBManager db;

	private String draft_content;// 获取草稿箱内容
	/**
	 * Compared with the current text for two things: blocking a resend of the same text inside the
	 * send window, and skipping the save-draft prompt when nothing new was typed.
	 */
	private String content;// 传入的评论内容

	private int replyUserId;
	private int replyCommentId;

	private boolean isActive; // 键盘是否已经打开
	private boolean isVisbilityFace; // 表情是否显示
	private long mSendTime; // 保存的发送的时间
	/**
	 * True while the text is longer than 200 characters; a send click does nothing while it is
	 * set.
	 */
	private boolean mIsMaxContext = false;
	private boolean isContact = false;
	private final int CONTACT_CODE = 1;
	private int faceOrYan;//判断是表情还是颜文字
	/**
	 * Allows only one comment request at a time: cleared just before commentRun runs and set again
	 * in either callback.
	 */
	private boolean isComment = true;
	/**
	 * False when no reply name was passed; topic comments then send replyUserId 0 even if a reply
	 * id is present.
	 */
	private boolean isReplyUser = true;
	private String replyName;
	private String title;
	private int mCommentBeforeLength;
	/**
	 * Start/end character ranges of inserted contact names, recoloured orange on every insert;
	 * positions are adjusted only when a new name is inserted.
	 */
	private List<ContactName> mIndexList=new ArrayList<CommentActivity.ContactName>();
	/**
	 * Posts jsonComment to mCommentUrl, so the send click must fill both first; the result arrives
	 * through ResultCallback.
	 */
	private Runnable commentRun = new Runnable() {

		@Override
		public void run() {
			OkHttpClientService.postJson(mCommentUrl, jsonComment, new ResultCallback<ResponseObject>() {
				@Override
				public void onError(Request request, Exception e) {
					isComment = true;
				}

				@Override
				public void onResponse(ResponseObject response) {
					// On success the toast reads "comment succeeded" or "reply succeeded",
					// depending on whether this is a reply.
					if (response.getResponse().isSuccess()) {
						if (replyUserId == 0) {
							tv.setText("评论成功");
						} else {
							tv.setText("回复成功");
						}
						// The caller receives this time with the text and can pass both back as
						// "send_time" and "comment" to drive the repeat-send check.
						mSendTime = System.currentTimeMillis(); // 保存评论成功时当前的时间
						// A sent draft is removed from the database by id alone.
						if (draftId > 0) {
							DraftEntity draft = new DraftEntity();
							draft.setId(draftId);
							List<DraftEntity> drafts = new ArrayList<DraftEntity>();
							drafts.add(draft);
							db.deleteDrafts(drafts);
						}
						t.show();
						Intent intent = new Intent();
						intent.putExtra("comment", commentEdit.getText().toString());
						intent.putExtra("send_time", mSendTime);
						setResult(RESULT_OK, intent);
						// One point is claimed normally; three when the server reports isSofa as
						// the string "true".
						int integral = 1;
						if(!TextUtils.isEmpty(response.getResponse().getIsSofa()) && response.getResponse().getIsSofa().equals("true")){
							integral = 3;
						}
						// jsonComment is overwritten here because mIntegralSaveRun posts that same
						// field, so this must come before its run.
						jsonComment = "{\"request\":{\"integral\" : \"" + integral + "\"}}";
						if(MethodUtil.experience){
							mIntegralSaveRun.run();
						}
						finish();
					} else {
						tv.setText("评论失败");
						t.show();
					}
					isComment = true;
				}
			});
		}
	};

	/**
	 * Claims points for the comment, using the current user's token in the request path and
	 * jsonComment as the body; network errors are ignored.
	 */
	private Runnable mIntegralSaveRun = new Runnable() {
		
		@Override
		public void run() {
			OkHttpClientService.postJson("http://app.service.example/am-v30/api/IntegralSave/"+MethodUtil.user.getToken()+"/3", jsonComment, new ResultCallback<ResponseObject<SigninStatus>>() {

				@Override
				public void onError(Request request, Exception e) {

				}

				@Override
				public void onResponse(ResponseObject<SigninStatus> response) {
					// Each level is null-checked, and nothing is shown unless at least one point
					// was actually added.
					if(response != null && response.getResponse() != null && response.getResponse().getResult() != null){
						SigninStatus signinStatus = response.getResponse().getResult();
						if(signinStatus.getAddIntegral() > 0){
							tv.setText("EXP +"+signinStatus.getAddIntegral());
							String text = tv.getText().toString();
							SpannableStringBuilder spannableStringBuilder = SpannableStringBuilder
									.valueOf(text);
							ForegroundColorSpan yellowSpan = new ForegroundColorSpan(
									ContextCompat.getColor(mContext, R.color.orange));
							// Colours the first three characters, "EXP", orange.
							spannableStringBuilder.setSpan(yellowSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
							tv.setText(spannableStringBuilder);
							t.show();
							if(MethodUtil.user.getSigninStatus() != null){
								// Shows the upgrade dialog only when the total rose and the member
								// level code changed from the stored status.
								if (signinStatus.getTotalIntegral() > MethodUtil.user
										.getSigninStatus().getTotalIntegral()
										&& !signinStatus.getMemberLevel().getCode()
												.equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())) {
									Intent intent = new Intent(mContext,UpgradeDialog.class);
									intent.putExtra("lv", signinStatus.getMemberLevel().getName());
									intent.putExtra("code", signinStatus.getMemberLevel().getCode());
									startActivity(intent);
								}
							}
							// The new status replaces the stored one so the next comparison starts
							// from it.
							MethodUtil.user.setSigninStatus(signinStatus);
						}
					}
				}
			});
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_layout);

		TextView headerName = (TextView) findViewById(R.id.rendavan_header_name);
		findViewById(R.id.back).setOnClickListener(this);
		mContext = this;
		db = new DBManager(this);

		// Missing int extras read as 0 and missing strings as null, so a 0 id means "not this
		// target".
		if (getIntent().getExtras() != null) {
			voteId = getIntent().getExtras().getInt("voteId");
			cardId = getIntent().getExtras().getInt("cardId");
			classId = getIntent().getExtras().getInt("classId");
			replyUserId = getIntent().getExtras().getInt("replyUserId");
			replyCommentId = getIntent().getExtras().getInt("replyCommentId");
			title = getIntent().getExtras().getString("title");
			picPath = getIntent().getExtras().getString("picPath");
			replyName = getIntent().getExtras().getString("replyCommentName");
			cardName = getIntent().getExtras().getString("name");
			draftId = getIntent().getExtras().getInt("draftId");
			draft_content = getIntent().getExtras().getString("draft_content");
			content = getIntent().getExtras().getString("comment");
			mSendTime = getIntent().getExtras().getLong("send_time");
		}

		if (replyUserId == 0) {
			headerName.setText("发布评论");
		} else {
			headerName.setText("回复评论");
		}

		if (MethodUtil.user != null) {
			// Target priority is vote, then topic, then class; mCommentUrl stays null when no user
			// is logged in or all ids are 0.
			if (voteId != 0) {
				mDraftType = 4;
				mId = voteId;
				mCommentUrl = "http://app.service.example/am-v30/api/CommentVote_v2/" + MethodUtil.user.getToken();
			} else if (cardId != 0) {
				mDraftType = 2;
				mId = cardId;
				mCommentUrl = "http://app.service.example/am-v30/api/CommentTopic/" + MethodUtil.user.getToken();
			} else if (classId != 0) {
				mDraftType = 5;
				mId = classId;
				mCommentUrl = "http://app.service.example/am-v30/api/commentTopicMoehotClass/" + MethodUtil.user.getToken();
			}
		}
		// The selected-image lists are static and shared, so they are cleared to keep images
		// picked on another screen from being attached here.
		Bimp.tempSelectBitmap.clear();
		Bimp.drr.clear();

		functionName = (TextView) findViewById(R.id.function_name);
		functionName.setVisibility(View.VISIBLE);
		functionName.setText("发送");
		// The send label starts greyed out; initView recolours it from the initial text.
		functionName.setTextColor(ContextCompat.getColor(this, R.color.no_post));
		findViewById(R.id.function_layout).setOnClickListener(this);

		initView();
	}

	private void initView() {
		// One toast is reused throughout; its text view is set before each show.
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
		mImeView = findViewById(R.id.send_tool_layout);
		layout = (InputMethodRelativeLayout) findViewById(R.id.edit_layout);
		layout.setOnSizeChangedListener(this);
		commentEdit = (EditText) findViewById(R.id.comment_edit);
		maskLayout = findViewById(R.id.mask_layout);
		totalNum = (TextView) findViewById(R.id.total_num);
		totalView = findViewById(R.id.total_View);
		mCommentImageView = (ImageView) findViewById(R.id.item_grida_image);
		// Replies cannot attach an image, so the picker is hidden.
		if (replyUserId != 0) {
			mCommentImageView.setVisibility(View.GONE);
		}
		deleteView = findViewById(R.id.pic_delete);
		mCommentImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		mCommentImageView.setOnClickListener(this);
		deleteView.setOnClickListener(this);

		if (!TextUtils.isEmpty(replyName)) {
			commentEdit.setHint("回复@" + replyName);
			commentEdit.setSelection(commentEdit.length()); // 让光标定位到最后
		} else {
			isReplyUser = false;
			if (replyUserId != 0) {
				commentEdit.setHint("写回复(不超过200字)...");
			}
		}

		// Keeps the remaining-character counter and the send colour in step with the text.
		commentEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = s.toString();
				if (str.length() > 0) {
					// The counter may go negative: 205 characters shows "-5", greys the send label
					// and sets mIsMaxContext.
					totalNum.setText(200 - str.length() + "");
					totalView.setVisibility(View.VISIBLE);
					if (str.length() > 200) {
						functionName.setTextColor(ContextCompat.getColor(mContext, R.color.no_post));
						mIsMaxContext = true;
					} else {
						functionName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
						mIsMaxContext = false;
					}
				} else {
					// With empty text, sending stays enabled only when an image is selected.
					if (Bimp.tempSelectBitmap.size() == 0) {
						functionName.setTextColor(ContextCompat.getColor(mContext, R.color.no_post));
					} else {
						functionName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
					}
					totalNum.setText("0");
					totalView.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Set after the reply hint above, so the comment hint applies only when this is not a
		// reply.
		if (replyUserId == 0) {
			commentEdit.setHint("写评论(不超过200字)...");
		}

		// Restoring a draft fires the watcher, which updates the counter.
		if (!TextUtils.isEmpty(draft_content)) {
			commentEdit.setText(draft_content);
		}
		// Enables the send colour only for 1 to 200 characters.
		if (commentEdit.getText().toString().length() <= 200 && commentEdit.getText().toString().length() != 0) {
			functionName.setTextColor(ContextCompat.getColor(this, R.color.white));
		} else {
			functionName.setTextColor(ContextCompat.getColor(this, R.color.no_post));
		}

		addLayout = findViewById(R.id.add_layout);
		addFaceToolView = findViewById(R.id.add_tool);
		addYanToolView = findViewById(R.id.add_yan);
		mFaceView = (ImageView) findViewById(R.id.emoji_view);
		mFaceView.setOnClickListener(this);

		mYanView = (TextView) findViewById(R.id.yan_view);
		mYanView.setOnClickListener(this);

		//@某人
		findViewById(R.id.contact_view).setOnClickListener(this);
		
	}

	

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName); //统计页面
		MobclickAgent.onResume(this);          //统计时长
		TCAgent.onPageStart(this, mPageName);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		TCAgent.onPageEnd(this, mPageName);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.emoji_view: // 选择表情
			faceOrYan = 0;
			// Each helper is created on first use; both report to the same listener.
			if (mFaceHelper == null) {
				mFaceHelper = new SelectFaceHelper(CommentActivity.this, addFaceToolView);
				mFaceHelper.setFaceOpreateListener(mOnFaceOprateListener);
			}
			// If the other panel is showing, this only swaps panels without changing
			// isVisbilityFace.
			if (addYanToolView.getVisibility() ==View.VISIBLE) {
				addFaceToolView.setVisibility(View.VISIBLE);
				addYanToolView.setVisibility(View.GONE);
			} else {
				 
				if (isVisbilityFace) {
					isVisbilityFace = false;
					addLayout.setVisibility(View.GONE);
					addFaceToolView.setVisibility(View.GONE);
				} else {
					isVisbilityFace = true;
					// With the keyboard open, it is only hidden here; onSizeChange shows the panel
					// once the keyboard closes, because isVisbilityFace is now true.
					if (isActive) {
						hideInputManager(this);
					} else {
						addLayout.setVisibility(View.VISIBLE);
						addFaceToolView.setVisibility(View.VISIBLE);
						addYanToolView.setVisibility(View.GONE);
					}
				}
			}
			break;
			case R.id.yan_view: // 选择颜文字 
			faceOrYan = 1;
			if(mYanHelper == null){
				mYanHelper = new SelectYanHelper(CommentActivity.this, addYanToolView);
				mYanHelper.setFaceOpreateListener(mOnFaceOprateListener);
			}
			if (addFaceToolView.getVisibility() ==View.VISIBLE) {
				addYanToolView.setVisibility(View.VISIBLE);
				addFaceToolView.setVisibility(View.GONE);
			} else {
				 
				// Toggling off here hides only the kaomoji panel and leaves addLayout as it was.
				if (isVisbilityFace) {
					isVisbilityFace = false;
					addYanToolView.setVisibility(View.GONE);
				} else {
					isVisbilityFace = true;
					if (isActive) {
						hideInputManager(this);
					} else {
						addLayout.setVisibility(View.VISIBLE);
						addYanToolView.setVisibility(View.VISIBLE);
						 addFaceToolView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case R.id.back:
			// Offers to save a draft only for new comments, not replies, with non-empty text
			// different from the passed-in comment.
			String str = commentEdit.getText().toString();
			if (!TextUtils.isEmpty(str) && !str.equals(content) && replyUserId == 0) {
				 MethodUtil.hideInput(this, v);
				maskLayout.setVisibility(View.VISIBLE);
				initPopwindow();
			} else {
				onBackPressed();
			}
			break;
		case R.id.function_layout:
			// Sends only within the length limit, with a known target and with text or an image.
			if (!mIsMaxContext && (cardId != 0 || voteId != 0 || classId != 0)) {
				if (!TextUtils.isEmpty(commentEdit.getText().toString()) || Bimp.tempSelectBitmap.size() != 0) {
					// Integer seconds: a resend of identical text 10.9 s later gives 10 < 11 and
					// is refused; at 11.0 s it goes through.
					if ((System.currentTimeMillis() - mSendTime) / 1000 < 11 && commentEdit.getText().toString().equals(content)) {
						tv.setText("10秒内不能" + (replyUserId != 0 ? "回复" : "评论") + "相同的内容");
						t.show();
						return;
					}
					String commentContent = commentEdit.getText().toString();
					String content = "";
					try {
						// Angle brackets become HTML entities, then the text is URL-encoded: "a<b"
						// becomes "a&lt;b", then "a%26lt%3Bb".
						content = URLEncoder.encode(commentContent.replace("<", "&lt;").replace(">", "&gt;"), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					String jsonImage = jsonImagesString();
					// Removes every whitespace character from the image fragment, including line
					// breaks inside the base64 text.
					Pattern p = Pattern.compile("\\s*|\t|\r|\n");
					jsonImage = p.matcher(jsonImage).replaceAll("");
					// Body choice runs topic, then vote, then class; the topic body quotes every
					// value, while vote and class send ids as bare numbers.
					if (cardId != 0) {
						jsonComment = "{\"request\":{\"topicId\":\"" + cardId + "\"" + ", " + "\"replyUserId\":" + "\""
								+ (isReplyUser ? replyUserId : 0) + "\"," + "\"replyCommentId\":" + "\"" + replyCommentId + "\","
								+ jsonImage + "\"content\":" + "\"" + content + "\"" + "}}";
					} else if (voteId != 0) {
						jsonComment = "{\"request\":{\"voteId\":" + voteId + ", \"replyUserId\":" + replyUserId
								+ ",\"replyCommentId\":" + replyCommentId + "," + jsonImage + "\"content\":\"" + content
								+ "\"}}";
					} else if (classId != 0) {
						jsonComment = "{\"request\":{\"topicMoehotClassId\":" + classId + ", \"replyUserId\":"
								+ replyUserId + ",\"replyCommentId\":" + replyCommentId + "," + jsonImage
								+ "\"content\":\"" + content + "\"}}";
					}
					
					if (isComment) {
						isComment = false;
						commentRun.run();
					}
				}
			}
			break;
		case R.id.contact_view:
			// Passes the cursor position so the contact screen can return it as the insert point.
			Intent intent = new Intent(mContext, ContactActivity.class);
			intent.putExtra("start", commentEdit.getSelectionStart());
			intent.putExtra("contact_view", 1);
			startActivityForResult(intent, CONTACT_CODE);
			break;
		case R.id.cancel:
			popWindow.dismiss();
			break; 
		case R.id.item_grida_image:
			// With no image, opens the picker for at most one image (result code 2); otherwise
			// previews the selection.
			if (Bimp.tempSelectBitmap.size() < 1) {
				Intent intent2 = new Intent(this, ImageGridActivity.class);
				intent2.putExtra("number", 1);
				startActivityForResult(intent2, 2);
			} else {
				 
				Intent intent2 = new Intent(this, ImagePagerActivity.class);
				ArrayList<String> pth = new ArrayList<String>();
				for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
					pth.add("file:///" + Bimp.tempSelectBitmap.get(i).imagePath);
				}
				intent2.putExtra("image_urls", pth);
				intent2.putExtra("image_index", 1);
				startActivity(intent2);
				overridePendingTransition(R.anim.img_out, R.anim.img_in);
			}
			break;
		case R.id.pic_delete:
			// Removing the image resets the thumbnail and always greys the send label, then clears
			// both shared lists.
			mCommentImageView.setImageResource(R.drawable.icon_addpic_unfocused);
			deleteView.setVisibility(View.GONE);

			functionName.setTextColor(ContextCompat.getColor(mContext, R.color.no_post));
			Bimp.tempSelectBitmap.clear();
			Bimp.drr.clear();
			break;
		case R.id.save: // 保存到草稿箱
			// An existing draft with unchanged text is left untouched; otherwise only its content
			// is updated.
			if (draftId != 0) {
				if (draft_content != null && draft_content.equals(commentEdit.getText().toString())) {
					onBackPressed();
					return;
				}
				updateCommentDB();
			} else {
				saveCommentDB();
				// The picture row must follow saveCommentDB, which sets the sysTime that savePicDB
				// uses to find the new draft.
				if (!TextUtils.isEmpty(picPath)) {
					savePicDB();
				}
			}
			tv.setText("你的评论已传送至\"我的草稿\"");
			t.show();
			popWindow.dismiss();
			onBackPressed();

			break;
		case R.id.no_save: // 不保存草稿
			popWindow.dismiss();
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 拼接图片及其宽高的JSON片段
	 */
	private String jsonImagesString() {
		// Base64-encodes each selected image and reads its size without loading pixels. It returns
		// a fragment ending in a comma so the caller can append "content". With no images it
		// returns "imageWidth":0,"imageHeight":0, and with one image it returns
		// "image":"…","imageWidth":w,"imageHeight":h, where w and h come from the last image read.
		int bitmapW = 0, bitmapH = 0;
		String[] images = new String[Bimp.tempSelectBitmap.size()];
		for (int j = 0; j < images.length; j++) {
			images[j] = MethodUtil.imgToBase64(Bimp.tempSelectBitmap.get(j).imagePath, null, null, mContext);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(Bimp.tempSelectBitmap.get(j).imagePath, options);
			if (options != null) {
				bitmapW = options.outWidth;
				bitmapH = options.outHeight;
			}
		}
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < images.length; i++){
			sb.append("\"image\":\"" + images[i] + "\",");
		}
		sb.append("\"imageWidth\":" + bitmapW + ",");
		sb.append("\"imageHeight\":" + bitmapH + ",");
		return sb.toString();
	}

	// 保存草稿图片
	private void savePicDB() {
		// Finds the draft just inserted by its sys_time string and links the picture path to that
		// draft's id.
		DraftEntity draft = db.queryCardId(sysTime + "");
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		ContentValues cv = null;
			cv = new ContentValues();
			cv.put("pic_adr", picPath);
			cv.put("draft_id", draft.getId());
			cvs.add(cv);
		db.add(cvs, "pic_adr");
	}

	// 保存草稿箱
	private void saveCommentDB() {
		// Inserts a new draft row holding the text, target, reply data and timestamps; the user id
		// is set only when a user is logged in.
		ContentValues cv = new ContentValues();
		sysTime = System.currentTimeMillis();
		String commentContent = commentEdit.getText().toString();
		cv.put("content", commentContent);
		if(MethodUtil.user!=null)
			cv.put("user_id", MethodUtil.user.getId()); 
		cv.put("topic_id", mId);
		// Stored as text and used as the lookup key in savePicDB.
		cv.put("sys_time", sysTime + "");
		cv.put("type", mDraftType);
		cv.put("reply_id", replyUserId);
		cv.put("reply_name", replyName);
		cv.put("topic_name", cardName);
		cv.put("title", title);
		cv.put("reply_comment_id", replyCommentId);
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());//获取当前时间
		String str = formatter.format(curDate);
		cv.put("time", str);
		List<ContentValues> cvs = new ArrayList<ContentValues>();
		cvs.add(cv);
		db.add(cvs, "draft_detail");
	}

	// 更新草稿箱
	private void updateCommentDB() {
		String commentContent = commentEdit.getText().toString();
		ContentValues cv = new ContentValues();
		cv.put("content", commentContent);
		// Only the content column of the draft with draftId changes.
		db.updateDrafts(cv, draftId + "");
	}

	/**
	 * Builds the save/don't-save/cancel popup at the bottom of the screen; this activity handles
	 * its buttons.
	 */
	private void initPopwindow() {
		View view = getLayoutInflater().inflate(R.layout.pop_save_draft, null);
		view.findViewById(R.id.save).setOnClickListener(this);
		view.findViewById(R.id.no_save).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);

		int width = this.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = this.getResources().getDisplayMetrics().heightPixels;
		int heightPop = (int) this.getResources().getDimension(R.dimen.pop_height);
		popWindow = new PopupWindow(view, width, heightPop);
		popWindow.setAnimationStyle(R.style.animPop);
		popWindow.setFocusable(true);
		// A transparent background together with outside-touchable lets taps outside the popup
		// dismiss it.
		ColorDrawable dw = new ColorDrawable(0x00ffffff);
		popWindow.setBackgroundDrawable(dw);
		popWindow.setOutsideTouchable(true);
		popWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// Every dismissal, by any button or outside tap, hides the dim mask shown before the popup
		// opened.
		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				maskLayout.setVisibility(View.GONE);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for both the contact and image requests.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case CONTACT_CODE:
				if (data != null) { // 插入@的联系人并标为橙色
					String name = data.getStringExtra("name"); // 联系人名
					int start = data.getIntExtra("start", 0); // 从哪里开始插入
					int contact = data.getIntExtra("contact_view", 0); // 哪个界面回来
					// The cursor lands after the name and its trailing space: start 3 with a
					// 4-character name gives 8.
					int selection = start + name.length() + 1; // 插入后的光标位置
					// For results not from this screen's contact button, the insert point and
					// cursor move one character further right.
					if (contact != 1) {
						start++;
						selection++;
					}
					ContactName indexName = new ContactName();
					// For this screen's button the span begins at the insert point; otherwise it
					// begins one character earlier, at the original position.
					if (start > 0) {
						indexName.start = start - 1;
						if (contact == 1) {
							indexName.start = start;
						}
					} else {
						indexName.start = 0;
					}
					indexName.end = name.length() + start;

					//将此数据及其之后的索引相应从新调整
					if (start < commentEdit.getText().toString().length() - 1) {
						for (int i = 0; i < mIndexList.size(); i++) {
							if (mIndexList.get(i).start > start) {
								mIndexList.get(i).start = mIndexList.get(i).start + name.length() + 1;
								mIndexList.get(i).end = mIndexList.get(i).end + name.length() + 1;
							}
						}
					}

					mIndexList.add(indexName);
					isContact = true;
					// Inserts the name followed by a space, then rebuilds every span on the new
					// text.
					commentEdit.setText(commentEdit.getText().toString().substring(0, start) + name + " "
							+ commentEdit.getText().toString().substring(start));
					SpannableStringBuilder spannableStringBuilder = SpannableStringBuilder
							.valueOf(commentEdit.getText().toString());
					for (int i = 0; i < mIndexList.size(); i++) {
						ContactName index = mIndexList.get(i);
						ForegroundColorSpan yellowSpan = new ForegroundColorSpan(
								ContextCompat.getColor(mContext, R.color.orange));
						// The span end is exclusive, so end = start + name length covers the name
						// but not the space.
						spannableStringBuilder.setSpan(yellowSpan, index.start, index.end,
								Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					}
					isContact = true;
					commentEdit.setText(spannableStringBuilder);
					commentEdit.setSelection(selection);
				}
				break;
			case 2:
				// A picked image shows as the thumbnail and enables sending.
				if (Bimp.tempSelectBitmap.size() > 0) {
					mCommentImageView.setImageBitmap(Bimp.tempSelectBitmap.get(0).getBitmap());

					functionName.setTextColor(ContextCompat.getColor(mContext, R.color.white));
					deleteView.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}

	/**
	 * Any failure, such as having no focused view to take a window token from, is caught and
	 * ignored.
	 */
	public void hideInputManager(Context ct) {
		InputMethodManager inputMgr;
		try {
			inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(((Activity) ct).getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}

	}

	@Override
	public void onSizeChange(boolean flag) {
		// When the keyboard has closed after an emoji or kaomoji tap, shows the panel chosen by
		// faceOrYan.
		if (!flag && isVisbilityFace) {
			 //软键盘关闭时，点击表情
			if (faceOrYan == 0) {
				addFaceToolView.setVisibility(View.VISIBLE);
			}
			if (faceOrYan == 1) {
				addYanToolView.setVisibility(View.VISIBLE);
			}
			addLayout.setVisibility(View.VISIBLE);
		} else {
			// Opening the keyboard, or closing it without a pending panel, hides all panels and
			// clears the pending flag.
			addFaceToolView.setVisibility(View.GONE);
			addYanToolView.setVisibility(View.GONE);
			addLayout.setVisibility(View.GONE);
			isVisbilityFace = false;
		}

		if (flag) {
			isActive = true;
		} else {
			isActive = false;
		}
	}

	/**
	 * Shared by both pickers: inserts a chosen item at the cursor or deletes backwards.
	 */
	SelectFaceHelper.OnFaceOprateListener mOnFaceOprateListener = new SelectFaceHelper.OnFaceOprateListener() {

		@Override
		public void onFaceSelected(SpannableString spanEmojiStr) {
			if (spanEmojiStr != null) {
				String context = commentEdit.getText().toString();
				// Splits the text at the cursor, then rebuilds it as head, new item, tail.
				String headStr = context.substring(0, commentEdit.getSelectionEnd());
				String footStr = context.substring(commentEdit.getSelectionEnd(), context.length());
				commentEdit.setText("");
				int selection = headStr.length() + spanEmojiStr.length();
				isContact = true;
				// The head and tail go back through the emoji parser so existing codes render
				// again.
				commentEdit.append(ParseEmojiMsgUtil.getExpressionString(mContext, headStr, "","", 0));
				commentEdit.append(spanEmojiStr);
				commentEdit.append(ParseEmojiMsgUtil.getExpressionString(mContext, footStr, "","", 0));
				// Puts the cursor right after the inserted item.
				commentEdit.setSelection(selection);
			}
		}

		@Override
		public void onFaceDeleted() {
			int selection = commentEdit.getSelectionStart();
			String text = commentEdit.getText().toString();
			if (selection > 0) {
				String text2 = text.substring(selection - 1);
				// Compares the whole tail from the cursor minus one, so this branch runs only when
				// the cursor is at the end and the text ends in "]". In that case the text from
				// the last "[" to the cursor is removed: "hi[smile]" with the cursor at 9 becomes
				// "hi".
				if ("]".equals(text2)) {
					int start = text.lastIndexOf("[");
					int end = selection;
					commentEdit.getText().delete(start, end);
					return;
				}
				// Otherwise exactly one character before the cursor is removed; nothing happens at
				// position 0.
				commentEdit.getText().delete(selection - 1, selection);
			}
		}
	};

	/**
	 * One orange range in mIndexList: start inclusive, end exclusive.
	 */
	private class ContactName {
		public int end;
		public int start;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			String str = commentEdit.getText().toString();
			if (!TextUtils.isEmpty(str) && !str.equals(content) && replyUserId == 0) {
				 MethodUtil.hideInput(this, commentEdit);
				maskLayout.setVisibility(View.VISIBLE);
				initPopwindow();
			} else {
				onBackPressed();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
