/*
 * Hosts four post-list pages in a ViewPager, each a FindCardFragment built with type 1 to 4, under
 * a tab strip whose underline views showTab switches. Tab clicks and swipes both go through
 * showTab. The third and fourth tabs require a logged-in MethodUtil.user, and when this fragment
 * becomes visible again while on one of them, it jumps back to the first page. Posting a new card
 * goes through startActivityForResult. The returned extras are turned into a CardDetailEntity and
 * pushed to the first page. onResume and onPause report page start and end to both analytics
 * agents under mPageName.
 */
package com.rendavan.activity.brooderbox;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.daily.SearchActivity;
import com.rendavan.activity.daily.SearchThemeActivity;
import com.rendavan.activity.login.LoginActivity;
import com.rendavan.activity.post.PostInterfaceActivity;
import com.rendavan.adapter.HomePagerAdapter;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.CardImageEntity;
import com.rendavan.entity.ThemeDetailEntity;
import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 看帖
 */
public class FindCardActivity extends Fragment implements OnClickListener {

	private List<Fragment> fragments;
	private FindCardFragment newCardsFragment;
	private FindCardFragment hotCardsFragment;
	private FindCardFragment allCardsFragment;
	private FindCardFragment followCardsFragment;
	private ViewPager viewPager;
	private HomePagerAdapter mHomePagerAdapter;
	private View view;
	private LayoutInflater layoutInflater;
	private View newCardsTab;
	private View hotCardsTab;
	private View allCardsTab;
	private View followCardsTab;
	private View function;
	private ImageView functionImg;
	/**
	 * 发帖请求码
	 */
	private final int POST_CARD_RESULT = 1;
	private Toast t;
	private View toastView;
	private TextView toastText;
	private String mPageName = "FindCardActivity";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached in the field, so setup runs once and later calls return the
		// same view.
		if (inflater != null && view == null) {
			view = inflater.inflate(R.layout.findcard_layout, null);
			layoutInflater = inflater;
			initView();
		}
		return view;
	}

	private void initView() {
		function = view.findViewById(R.id.function);
		function.setOnClickListener(this);
		functionImg = (ImageView) view.findViewById(R.id.function_img);
		functionImg.setImageResource(R.drawable.post_card);
		view.findViewById(R.id.search_layout).setOnClickListener(this);
		view.findViewById(R.id.menu).setOnClickListener(this);
		// The constructor's type value equals the pager index plus one. showTab later calls
		// setType with the same value.
		newCardsFragment = new FindCardFragment(1);
		hotCardsFragment = new FindCardFragment(2);
		allCardsFragment = new FindCardFragment(3);
		followCardsFragment = new FindCardFragment(4);
		// A toast with a custom text view, reused to show the account-frozen message.
		t = MethodUtil.getToast(getContext());
		toastView = layoutInflater.inflate(R.layout.toast_text_layout, null);
		toastText = (TextView) toastView.findViewById(R.id.toast_text);
		t.setView(toastView);

		fragments = new ArrayList<Fragment>();
		fragments.add(newCardsFragment);
		fragments.add(hotCardsFragment);
		fragments.add(allCardsFragment);
		fragments.add(followCardsFragment);
		viewPager = (ViewPager) view.findViewById(R.id.find_show_page);
		// The pages are managed by getFragmentManager(), not a child fragment manager.
		mHomePagerAdapter = new HomePagerAdapter(getFragmentManager(), fragments);
		viewPager.setAdapter(mHomePagerAdapter);
		viewPager.addOnPageChangeListener(new OnPageChangeListener() {

			// Keeps the tab underline in step with swipes. This path has no login check.
			@Override
			public void onPageSelected(int arg0) {
				showTab(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		view.findViewById(R.id.new_cards).setOnClickListener(this);
		view.findViewById(R.id.hot_cards).setOnClickListener(this);
		view.findViewById(R.id.all_cards).setOnClickListener(this);
		view.findViewById(R.id.follow_author_cards).setOnClickListener(this);
		newCardsTab = view.findViewById(R.id.new_cards_line);
		hotCardsTab = view.findViewById(R.id.hot_cards_line);
		allCardsTab = view.findViewById(R.id.all_cards_line);
		followCardsTab = view.findViewById(R.id.follow_cards_line);
	}

	/**
	 * Indexes 0, 1 and 2 select the first three tabs, and any other value selects the fourth. For
	 * example, showTab(3) and showTab(9) both show the follow underline and call setType(4).
	 */
	private void showTab(int index) {
		if (index == 0) {
			newCardsTab.setVisibility(View.VISIBLE);
			hotCardsTab.setVisibility(View.GONE);
			allCardsTab.setVisibility(View.GONE);
			followCardsTab.setVisibility(View.GONE);
			newCardsFragment.setType(1);
		} else if (index == 1) {
			newCardsTab.setVisibility(View.GONE);
			hotCardsTab.setVisibility(View.VISIBLE);
			allCardsTab.setVisibility(View.GONE);
			followCardsTab.setVisibility(View.GONE);
			hotCardsFragment.setType(2);
		} else if (index == 2) {
			newCardsTab.setVisibility(View.GONE);
			hotCardsTab.setVisibility(View.GONE);
			allCardsTab.setVisibility(View.VISIBLE);
			followCardsTab.setVisibility(View.GONE);
			allCardsFragment.setType(3);
		} else {
			newCardsTab.setVisibility(View.GONE);
			hotCardsTab.setVisibility(View.GONE);
			allCardsTab.setVisibility(View.GONE);
			followCardsTab.setVisibility(View.VISIBLE);
			followCardsFragment.setType(4);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.menu:
			Intent intent1 = new Intent(getActivity(),
					SearchThemeActivity.class);
			startActivity(intent1);
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.search_layout:
			Intent intent4 = new Intent(getActivity(), SearchActivity.class);
			startActivity(intent4);
			break;
		case R.id.function:
			// Not logged in opens login. A frozen account shows the toast. Otherwise the post
			// screen opens and its result comes back to onActivityResult.
			if (MethodUtil.user == null) {
				Intent intent5 = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent5);
			} else if (MethodUtil.user != null && MethodUtil.isFreeze()) {
				MethodUtil.showFreezeToast(toastText, t, getContext());
			} else {
				Intent intent6 = new Intent(getActivity(),
						PostInterfaceActivity.class);
				// Started from the fragment so that this fragment's onActivityResult receives
				// POST_CARD_RESULT.
				startActivityForResult(intent6, POST_CARD_RESULT);
			}
			break;
		case R.id.new_cards:
			// The underline updates at once. onPageSelected calls showTab again only if the page
			// actually changes.
			showTab(0);
			viewPager.setCurrentItem(0);
			break;
		case R.id.hot_cards:
			showTab(1);
			viewPager.setCurrentItem(1);
			break;
		case R.id.all_cards:
			// Without a user, the login screen opens and the tab stays where it was.
			if (MethodUtil.user == null) {
				Intent intent7 = new Intent(getContext(), LoginActivity.class);
				getContext().startActivity(intent7);
			} else {
				showTab(2);
				viewPager.setCurrentItem(2);
			}
			break;
		case R.id.follow_author_cards:
			if (MethodUtil.user == null) {
				Intent intent8 = new Intent(getContext(), LoginActivity.class);
				getContext().startActivity(intent8);
			} else {
				showTab(3);
				viewPager.setCurrentItem(3);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		TCAgent.onPageStart(getContext(), mPageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		TCAgent.onPageEnd(getContext(), mPageName);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// viewPager is null until onCreateView runs, so early calls do nothing. On becoming
		// visible, pages 2 and 3 (the login-only tabs) reset to page 0.
		if (isVisibleToUser && viewPager != null) {
			if (viewPager.getCurrentItem() == 3
					|| viewPager.getCurrentItem() == 2) {
				showTab(0);
				viewPager.setCurrentItem(0);
			}
		}
	}

	public ViewPager getViewPager() {
		return viewPager;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case POST_CARD_RESULT:
			// With no returned data, no card is built.
			if (data != null) {
				CardDetailEntity card = new CardDetailEntity();
				String title = data.getStringExtra("title");
				String content = data.getStringExtra("content");
				String themeName = data.getStringExtra("themeName");
				int themeId = data.getIntExtra("themeId", 0);
				String imageStr = data.getStringExtra("images");
				String[] imagePaths = null;
				// Images arrive as one comma-separated string. For example, "a.jpg,b.jpg" yields
				// two CardImageEntity objects, each using the same path for full image and
				// thumbnail. An empty or missing string yields an empty image list.
				if (!TextUtils.isEmpty(imageStr)) {
					imagePaths = imageStr.split(",");
				}

				card.setTitle(title);
				// Angle brackets are escaped to &lt; and &gt;. content must be non-null here.
				card.setContent(content.replace("<", "&lt;").replace(">",
						"&gt;"));
				List<CardImageEntity> images = new ArrayList<CardImageEntity>();
				if (imagePaths != null) {
					for (int i = 0; i < imagePaths.length; i++) {
						CardImageEntity image = new CardImageEntity();
						image.setPath(imagePaths[i]);
						image.setThumbnailPath(imagePaths[i]);
						images.add(image);
					}
				}
				card.setImages(images);
				ThemeDetailEntity theme = new ThemeDetailEntity();
				theme.setTitle(themeName);
				theme.setId(themeId);
				card.setTheme(theme);
				card.setUser(MethodUtil.user);
				card.setCreatedDate("");
				// The member level defaults to "one" when the user has no sign-in status.
				// Otherwise it takes that status's level code. This relies on MethodUtil.user
				// being set, which the post path only allows when a user exists.
				String lv = "one";
				if (MethodUtil.user.getSigninStatus() != null) {
					lv = MethodUtil.user.getSigninStatus().getMemberLevel()
							.getCode();
				}
				card.getUser().setMemberLevel(lv);
				// postKey defaults to 0 and is handed, with the card, to the first page's header.
				int postKey = data.getIntExtra("postKey", 0);
				newCardsFragment.setHeaderPostCard(card, postKey);
			}
			break;
		default:
			break;
		}
	}
}
