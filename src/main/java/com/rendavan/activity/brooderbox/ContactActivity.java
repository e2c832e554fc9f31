/*
 * Shows the user's followed users in one list and live search results in a second list, and
 * returns the tapped user's nickname to the calling screen. Each list has its own ContactAdapter,
 * which is filled by its own Runnable from an asynchronous HTTP callback. The followed list loads
 * once, from initView. The search list is refreshed on every non-empty text change. The "start"
 * and "contact_view" extras are read in onCreate, and both shape the result intent built when a
 * row is clicked.
 */
package com.rendavan.activity.brooderbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavan.entity.SearchResultEntity;
import com.rendavan.entity.UserEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.CircularImageView;
import com.rendavan.widget.MyEditText;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends Activity implements OnClickListener {
	/**
	 * Backing list for the followed users. mContactRun clears and refills this same instance, then
	 * hands it to mContactAdapter, so the adapter and the activity share one list object.
	 */
	private List<UserEntity> mContactsEntity = new ArrayList<UserEntity>();
	/**
	 * Backing list for search hits, shared with mSearchAdapter in the same way that
	 * mContactsEntity is shared with mContactAdapter.
	 */
	private List<UserEntity> mSearchContactsEntity = new ArrayList<UserEntity>();

	private ListView mContactListView;
	private ContactAdapter mContactAdapter;
	private TextView mHeaderNameView;
	private Context mContext;
	private ListView mSearchListView;

	private View mSearchLayout;
	private MyEditText mSearchEditText;

	private ContactAdapter mSearchAdapter;

	/**
	 * Latest text from the search box. It is inserted directly into the search request path.
	 */
	private String mKey;
	private String mJson;
	private int mStart;
	/**
	 * When this is 1, a selected nickname is returned with an "@" prefix and contact_view=1 is
	 * echoed back. Any other value, including the default 0, returns the nickname without the
	 * prefix.
	 */
	private int mIsContactView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_layout);
		mContext = this;
		if (getIntent() != null) {
			// Defaults to 0 when the extra is absent. It is never used here except to be passed
			// back unchanged in the result intent.
			mStart = getIntent().getIntExtra("start", 0);
			mIsContactView = getIntent().getIntExtra("contact_view", 0);
		}

		initView();
	}

	private void initView() {
		mContactListView = (ListView) findViewById(R.id.contact_list);
		mHeaderNameView = (TextView) findViewById(R.id.rendavan_header_name);
		findViewById(R.id.back).setOnClickListener(this);
		
		findViewById(R.id.cancel).setOnClickListener(this);
		findViewById(R.id.edit_layout).setOnClickListener(this);
		
		mContactAdapter = new ContactAdapter();
		mContactListView.setAdapter(mContactAdapter);

		mSearchLayout = findViewById(R.id.search_layout);
		mSearchEditText = (MyEditText) findViewById(R.id.search_edit);
		mSearchListView = (ListView) findViewById(R.id.search_contact_list);
		mSearchAdapter = new ContactAdapter();
		mSearchListView.setAdapter(mSearchAdapter);

		mHeaderNameView.setText("联系人");

		// Fixed JSON body sent with every search request, with both of its fields left empty.
		mJson = "{\"request\":{\"beforeTopicId\":\"\", \"beforeDateTime\":\"\"}}";

		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each non-empty change sends a new search request at once. Earlier requests are
				// neither delayed nor cancelled here, so every keystroke causes a request.
				mKey = s.toString();
				if (!TextUtils.isEmpty(mKey)) {
					mSearchContactRun.run();
				} else {
					// Clearing the box empties the visible search results locally, without any
					// network call.
					mSearchContactsEntity.clear();
					mSearchAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Starts the followed-user request. The Runnable is invoked directly on this thread, and
		// it only queues the asynchronous call.
		mContactRun.run();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.edit_layout:
		   // edit_layout shows the search overlay using the img_out animation. cancel hides it
		   // with img_in and also dismisses the keyboard.
		   Animation showAnimation=AnimationUtils.loadAnimation(mContext,R.anim.img_out);
		   mSearchLayout.setAnimation(showAnimation);
		   mSearchLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.cancel://取消
		   Animation hideAnimation=AnimationUtils.loadAnimation(mContext,R.anim.img_in);
		   mSearchLayout.setAnimation(hideAnimation);
		   mSearchLayout.setVisibility(View.GONE);
		   MethodUtil.hideInput(mContext, v);
			break;
		default:
			break;
		}
	}

	/**
	 * Used for both lists. It starts with its own empty list until setContacts swaps in one of the
	 * activity's lists, and the caller must then call notifyDataSetChanged.
	 */
	private class ContactAdapter extends BaseAdapter {

		private List<UserEntity> contacts = new ArrayList<UserEntity>();

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an empty list; otherwise it indexes directly by position.
			return contacts.size() == 0 ? null : contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactItemView contactItemView = null;
			// A new row is inflated and its child views are cached in a ContactItemView tag.
			// Recycled rows reuse that tag and skip findViewById.
			if (convertView == null) {
				contactItemView = new ContactItemView();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.contact_item, null);
				contactItemView.avatarImgView = (CircularImageView) convertView
						.findViewById(R.id.contact_avatar);
				contactItemView.vipView = convertView
						.findViewById(R.id.vip_img);
				contactItemView.contactNameTextView = (TextView) convertView
						.findViewById(R.id.contact_name);
				convertView.setTag(contactItemView);
			} else {
				contactItemView = (ContactItemView) convertView.getTag();
			}

			final UserEntity contact = contacts.get(position);
			// When the avatar is null, no image load is issued for this row.
			if (contact.getAvatar() != null) {
				String avatarUrl = contact.getAvatar();
				// Values that do not contain "http:" are treated as relative and get the server
				// prefix. For example, a value "u/1.png" becomes the prefix plus "u/1.png", while
				// a full "http:..." value is used as is.
				if (avatarUrl.indexOf("http:") < 0) {
					avatarUrl = "http://app.example/am-v30/" + avatarUrl;
				}
				MethodUtil.setImgBitmap(contactItemView.avatarImgView,
						avatarUrl, R.drawable.user_test);
			}
			contactItemView.contactNameTextView.setText(contact.getNickName());
			// The VIP badge is shown only for a non-empty mark other than "0". For example, "1"
			// shows it, while "0", "" or null hide it.
			if (!TextUtils.isEmpty(contact.getSpecialMark())
					&& !"0".equals(contact.getSpecialMark())) {
				contactItemView.vipView.setVisibility(View.VISIBLE);
			} else {
				contactItemView.vipView.setVisibility(View.GONE);
			}
			// A fresh listener is made on every bind, so it captures the contact for this
			// position. Clicking sets RESULT_OK with the name and start extras, then finishes this
			// activity.
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					if (mIsContactView == 1) {
						intent.putExtra("name", "@" + contact.getNickName());
						intent.putExtra("contact_view", 1);
					} else {
						intent.putExtra("name", "" + contact.getNickName());
					}
					intent.putExtra("start", mStart);
					((Activity) mContext).setResult(Activity.RESULT_OK, intent);
					((Activity) mContext).finish();
				}
			});
			return convertView;
		}

		public void setContacts(List<UserEntity> contacts) {
			this.contacts = contacts;
		}

		public class ContactItemView {
			public CircularImageView avatarImgView;
			public TextView contactNameTextView;
			public View vipView;
		}
	}

	/**
	 * Fetches the followed users with the logged-in user's token in the path, so MethodUtil.user
	 * must be set before this runs.
	 */
	private Runnable mContactRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService
					.getAsyn(
							"http://app.example/am-v30/api/MyFollowUsers_v2/1/100/"
									+ MethodUtil.user.getToken(),
							new ResultCallback<ResponseObject<List<UserEntity>>>() {

								// Failures are ignored, and the list keeps whatever it showed
								// before.
								@Override
								public void onError(Request request,
										Exception e) {

								}

								@Override
								public void onResponse(
										ResponseObject<List<UserEntity>> response) {
									// The list is cleared before refilling, so a response with a
									// null result leaves the list empty, and the notify below then
									// shows an empty list.
									mContactsEntity.clear();
									if (response!=null && response.getResponse().getResult() != null) {
										for (int i = 0; i < response
												.getResponse().getResult()
												.size(); i++) {
											mContactsEntity.add(response
													.getResponse().getResult()
													.get(i));
										}
										mContactAdapter
												.setContacts(mContactsEntity);
									}
									mContactAdapter.notifyDataSetChanged();
								}
							});
		}
	};
	/**
	 * Posts mJson to a search path built from mKey, then copies only the users from the result
	 * into the search list.
	 */
	private Runnable mSearchContactRun = new Runnable() {
		@Override
		public void run() {
			OkHttpClientService
					.postJson(
							"http://app.example/am-v30/api/SearchTopics_v2/"
									+ mKey + "/10",
							mJson,
							new ResultCallback<ResponseObject<SearchResultEntity>>() {
								@Override
								public void onError(Request request,
										Exception e) {

								}

								@Override
								public void onResponse(
										ResponseObject<SearchResultEntity> response) {
									mSearchContactsEntity.clear();
									if (response.getResponse().getResult() != null) {
										for (int i = 0; i < response
												.getResponse().getResult()
												.getUsers().size(); i++) {
											mSearchContactsEntity.add(response
													.getResponse().getResult()
													.getUsers().get(i));
										}
										mSearchAdapter
												.setContacts(mSearchContactsEntity);
									}

									mSearchAdapter.notifyDataSetChanged();
								}
							});
		}
	};
}
