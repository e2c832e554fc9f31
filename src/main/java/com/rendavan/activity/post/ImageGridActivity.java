/*
 * Lets the user pick photos from the device's image folders in a grid and keeps the choice in the
 * shared static lists of Bimp. onCreate loads the folder list through AlbumHelper, shows the first
 * folder and its name, then initView builds the folder drop-down and the grid adapter. Tapping a
 * folder in the drop-down calls selected, which refills Bimp.allImageUrls and Bimp.tempAllBitmap
 * and swaps in a new ImageGridAdapter. The finish button returns RESULT_OK and leaves the Bimp
 * selection in place. The back button and the back key first remove the adapter's
 * getSelectDataList items from Bimp.tempSelectBitmap and Bimp.drr.
 */
package com.rendavan.activity.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.post.ImageGridAdapter.TextCallback;
import com.rendavan.adapter.CommonAdapter;
import com.rendavan.entity.ImageBucket;
import com.rendavan.entity.ImageItem;
import com.rendavan.home.activity.R;
import com.rendavan.util.AlbumHelper;
import com.rendavan.util.Bimp;
import com.rendavan.util.ViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * 选择图片的界面
 * 
 */
public class ImageGridActivity extends Activity implements OnClickListener
{
	/**
	 * Request codes matched against requestCode in onActivityResult.
	 */
	private final int GRID_IMAGE_PAGE = 1;
	private final int CAMERA_WITH_DATA = 2;
	private GridView gridView;// GridView控件
	private ImageGridAdapter adapter;// 自定义Adapter
	private AlbumHelper helper;// 处理图片数据的Helper
	private TextView headerName, selectPhoto;// 头部中间的名称、完成按钮的描述文字
	private List<ImageBucket> bucketList = new ArrayList<ImageBucket>();// 保存图片的Floder类列表
	private Context mContext;// 全局上下文
	private ListView bucketListView;
	private View maskView;
	private View headerNameLayout;
	private ImageView dirImgView;
	/**
	 * Images of the first folder; stays null when there are no folders or no read permission, and
	 * the grid adapter then receives null.
	 */
	private List<ImageItem> dataList;
	/**
	 * Taken from the "number" extra and 0 when absent; passed to every adapter, and the handler's
	 * toast treats 0 as a limit of nine and any other value as a limit of one.
	 */
	private int number;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_grid);
		mContext = this;
		// From API 23 the storage permission is checked at run time; without it helper stays null,
		// bucketList stays empty and the header falls back to the default title.
		if (Build.VERSION.SDK_INT < 23)
		{
			helper = new AlbumHelper().getHelper();
			helper.init(getApplicationContext());
			bucketList = helper.getImagesBucketList(false);
			if (bucketList.size() > 0)
			{
				dataList = bucketList.get(0).imageList;
			}
		} else
		{
			boolean hasPermission = (PackageManager.PERMISSION_GRANTED == getPackageManager().checkPermission("android.permission.READ_EXTERNAL_STORAGE", "com.rendavan.home.activity"));
			if (hasPermission)
			{
				helper = new AlbumHelper().getHelper();
				helper.init(getApplicationContext());
				bucketList = helper.getImagesBucketList(false);
				if (bucketList.size() > 0)
				{
					dataList = bucketList.get(0).imageList;
				}
			} else
			{
				Toast.makeText(mContext, "没有访问SD卡权限,需要在设置中开启", Toast.LENGTH_LONG).show();
			}
		}
		headerNameLayout = findViewById(R.id.rendavan_header_name_layout);
		dirImgView = (ImageView) findViewById(R.id.dir_view);
		dirImgView.setVisibility(View.VISIBLE);
		headerName = (TextView) findViewById(R.id.rendavan_header_name);
		if (bucketList.size() > 0)
		{
			headerName.setText(bucketList.get(0).bucketName);
		} else
		{
			headerName.setText("选择照片");
		}
		// Toggles the folder drop-down; bucketListView and maskView are assigned in initView at
		// the end of onCreate, before any click can arrive.
		headerNameLayout.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (bucketListView.getVisibility() == View.GONE)
				{
					// Y runs from -1 to 0 of the list's own height, so the list slides down into
					// place over 200 ms; the hide animation runs the reverse, 0 to -1.
					TranslateAnimation mShowAction = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(200);
					bucketListView.setAnimation(mShowAction);
					bucketListView.setVisibility(View.VISIBLE);
					maskView.setVisibility(View.VISIBLE);
					dirImgView.setImageResource(R.drawable.dir_close);
				} else
				{
					TranslateAnimation mHiddenAction = new TranslateAnimation(
							TranslateAnimation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
					mHiddenAction.setDuration(200);
					bucketListView.setAnimation(mHiddenAction);
					bucketListView.setVisibility(View.GONE);
					maskView.setVisibility(View.GONE);
					dirImgView.setImageResource(R.drawable.dir_open);
				}
			}
		});
		selectPhoto = (TextView) findViewById(R.id.function_name);
		// Shows the running selection count; a null Bimp.tempSelectBitmap counts as 0.
		selectPhoto.setText(mContext.getString(R.string.post_interface_select_photo, Bimp.tempSelectBitmap != null ? Bimp.tempSelectBitmap.size() : 0));
		selectPhoto.setVisibility(View.VISIBLE);
		selectPhoto.setTextSize(16.0f);
		View back = findViewById(R.id.back);// 返回按钮
		back.setOnClickListener(this);
		// Without extras number keeps its default 0, the nine-image mode.
		if (getIntent() != null && getIntent().getExtras() != null)
			number = getIntent().getExtras().getInt("number");
		findViewById(R.id.function_layout).setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				ArrayList<String> list = new ArrayList<String>();
				Collection<String> c = adapter.getList();
				// Resets Bimp.max and empties Bimp.bmp on every finish tap, before the activity
				// closes.
				Bimp.max = 0;
				Bimp.bmp.clear();
				Iterator<String> it = c.iterator();
				while (it.hasNext())
				{
					list.add(it.next());
				}
				Bimp.act_bool = false;
				if (Bimp.act_bool)
				{
					if (number == 0)
					{
						Intent intent = new Intent(ImageGridActivity.this, PostInterfaceActivity.class);
						ImageGridActivity.this.startActivity(intent);
					} else
					{
						setResult(RESULT_OK);
					}
				}
				// Picks stay in Bimp.tempSelectBitmap; the caller gets RESULT_OK with no data
				// Intent.
				setResult(RESULT_OK);
				finish();
			}
		});
		initView();
	}

	private void initView()
	{
		gridView = (GridView) findViewById(R.id.gridview);
		// A transparent selector stops the grid drawing its default press highlight over the
		// thumbnails.
		gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		bucketListView = (ListView) findViewById(R.id.bucket_list);
		bucketListView.setAdapter(new CommonAdapter<ImageBucket>(mContext, bucketList, R.layout.list_dir_item)
		{

			@Override
			public void convert(ViewHolder helper, ImageBucket item)
			{
				helper.setText(R.id.id_dir_item_name, item.bucketName);
				helper.setImageByUrl(R.id.id_dir_item_image, item.imageList.get(1).imagePath);
				helper.setText(R.id.id_dir_item_count, item.imageList.size() - 1 + "张");
			}
		});
		bucketListView.setOnItemClickListener(new OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selected(bucketList.get(position));
			}
		});

		// Mirrors the first folder into the Bimp lists, skipping items with an empty path; the
		// clears mean the lists hold only the folder on screen.
		if (dataList != null)
		{
			Bimp.allImageUrls.clear();
			Bimp.tempAllBitmap.clear();
			for (int i = 0; i < dataList.size(); i++)
			{
				if (!TextUtils.isEmpty(dataList.get(i).imagePath))
				{
					Bimp.allImageUrls.add(dataList.get(i).imagePath);
					Bimp.tempAllBitmap.add(dataList.get(i));
				}
			}
		}

		// mHandler is handed to the adapter; the handler shows the limit toast when it receives
		// message 0.
		adapter = new ImageGridAdapter(this, dataList, mHandler, number);// 设置适配器
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new TextCallback()
		{
			public void onListen(int count)
			{
				// Only non-negative counts update the label.
				if (count >= 0)
				{
					selectPhoto.setText(mContext.getString(R.string.post_interface_select_photo, count));
				}
			}
		});
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Each grid tap redraws the adapter's views.
				adapter.notifyDataSetChanged();
			}
		});
		maskView = findViewById(R.id.mask_layout);

	}

	/**
	 * Created during construction on the main thread, so the no-argument Handler runs
	 * handleMessage on the main looper and may touch the UI.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				Toast.makeText(ImageGridActivity.this, number == 0 ? "最多选择9张图片" : "只能选择一张图片", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	/**
	 * Only RESULT_OK results are handled; any other result code is ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case GRID_IMAGE_PAGE:
				// A returned "select_num" above 0 closes this page with RESULT_OK; the break
				// inside the if leaves the switch, so the refresh below is skipped.
				if (data != null)
				{
					int selectNumber = data.getIntExtra("select_num", 0);
					if (selectNumber > 0)
					{
						setResult(RESULT_OK);
						finish();
						break;
					}
				}
				// Otherwise the grid, its selected total and the count label are refreshed from
				// Bimp.tempSelectBitmap.
				adapter.notifyDataSetChanged();
				adapter.setSelectTotal();
				selectPhoto.setText(mContext.getString(R.string.post_interface_select_photo, Bimp.tempSelectBitmap.size()));
				break;
			case CAMERA_WITH_DATA:
				// The file name is the counter value plus "clip_temp.jpg" in the external storage
				// root, e.g. INDEX 3 gives ".../3clip_temp.jpg"; the increment makes the next
				// capture use 4.
				String path = Environment.getExternalStorageDirectory() + "/" + ImageGridAdapter.INDEX + "clip_temp.jpg";
				ImageGridAdapter.INDEX++;
				ImageItem imageItem = new ImageItem();
				imageItem.imagePath = path;
				// The new path is added to both Bimp.tempSelectBitmap and Bimp.drr, then the page
				// closes without setting a result here.
				Bimp.tempSelectBitmap.add(imageItem);
				Bimp.drr.add(path);
				finish();
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.back:
			// getSelectDataList is read again on every pass; each item is removed from
			// Bimp.tempSelectBitmap by object and from Bimp.drr by its path.
			for (int i = 0; i < adapter.getSelectDataList().size(); i++)
			{
				Bimp.tempSelectBitmap.remove(adapter.getSelectDataList().get(i));
				Bimp.drr.remove(adapter.getSelectDataList().get(i).imagePath);
			}
			setResult(RESULT_OK);
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 返回键：撤销本页新选中的图片后返回
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A repeat count of 0 means only the first event of a held key runs the removal.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			for (int i = 0; i < adapter.getSelectDataList().size(); i++)
			{
				if (Bimp.tempSelectBitmap.contains(adapter.getSelectDataList().get(i)))
				{
					Bimp.tempSelectBitmap.remove(adapter.getSelectDataList().get(i));
				}
				if (Bimp.drr.contains(adapter.getSelectDataList().get(i).imagePath))
				{
					Bimp.drr.remove(adapter.getSelectDataList().get(i).imagePath);
				}
			}
			setResult(RESULT_OK);
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 选择某个文件夹
	 * 
	 * @param floder
	 */
	private void selected(ImageBucket floder)
	{
		// When imageList is null the Bimp lists keep the previous folder's entries.
		if (floder.imageList != null)
		{
			Bimp.allImageUrls.clear();
			Bimp.tempAllBitmap.clear();
			for (int i = 0; i < floder.imageList.size(); i++)
			{
				if (!TextUtils.isEmpty(floder.imageList.get(i).imagePath))
				{
					Bimp.allImageUrls.add(floder.imageList.get(i).imagePath);
					Bimp.tempAllBitmap.add(floder.imageList.get(i));
				}
			}
		}
		// The new adapter replaces the old one, so the back button and the back key later read
		// getSelectDataList from this adapter only.
		adapter = new ImageGridAdapter(this, floder.imageList, mHandler, number);
		gridView.setAdapter(adapter);
		adapter.setTextCallback(new TextCallback()
		{
			public void onListen(int count)
			{
				if (count >= 0)
				{
					selectPhoto.setText(mContext.getString(R.string.post_interface_select_photo, count));
				}
			}
		});
		headerName.setText(floder.bucketName);
		// Same 200 ms slide-up as the header toggle; the arrow icon switches back to the open
		// state.
		TranslateAnimation mHiddenAction = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
		mHiddenAction.setDuration(200);
		bucketListView.setAnimation(mHiddenAction);
		bucketListView.setVisibility(View.GONE);
		maskView.setVisibility(View.GONE);
		dirImgView.setImageResource(R.drawable.dir_open);
	}

}
