/*
 * Shows a list of TaskEntity rows, each with an image, title, date range, finisher count, progress
 * bar and a collect toggle. getView decides whether a task shows its main figures or its draft
 * figures, fills a recycled row holder and sets two click handlers. Tapping the collect area
 * stores the tapped task and its views in fields, then runs collectionTaskRun, which sends the
 * toggle request and updates that row once the reply succeeds. Tapping the row opens
 * TaskDetailActivity for a result, and updateItem later redraws one visible row's collect state
 * from its entity.
 */
package com.rendavan.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.daily.TaskDetailActivity;
import com.rendavan.entity.TaskEntity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.LoadingListView;
import com.rendavan.widget.progressbar.RoundCornerProgressBar;
import com.squareup.okhttp.Request;

import java.util.List;

@SuppressLint("InflateParams")
public class TaskAdapter extends BaseAdapter{
	private LayoutInflater layoutInflater;
	private List<TaskEntity> list;
	/**
	 * Request code passed to startActivityForResult. Its value equals TASK_CARRY_ON, but the two
	 * are used in unrelated places.
	 */
	private final int UPDATE_TASK_STATUS = 1;// 任务状态更新
	/**
	 * Status codes are compared against both getStatus and getDraftStatus. 0 is not started, 1 is
	 * in progress and 2 is over; any other value gets the fourth, "coming" label in getView.
	 */
	private final int TASK_CARRY_ON = 1;
	private final int TASK_NOT_START = 0;
	private final int TASK_ALREADY_OVER = 2;
	/**
	 * Type codes. A TASK_CONTRIBUTION task can show draft figures and can open the detail screen
	 * in contribution mode.
	 */
	private final int TASK_VOTE = 1;
	private final int TASK_CONTRIBUTION = 2;
	private Context context;
	/**
	 * When true, every row shows as collected, a toggle always sends code 2, and the row is
	 * removed from the list right after the request is sent.
	 */
	private boolean isCollection = false;
	private Toast toast;
	private TextView toastText;
	/**
	 * These five fields pass data from the collect click listener to collectionTaskRun. They are
	 * set just before run() is called, so they always describe the latest tap.
	 */
	private int hasCollected;
	private int id;
	private TaskEntity onClickTask;
	private ImageView collectedImgView;
	private TextView collectedTextView;
	
	/**
	 * Inflates one toast layout shared by the not-logged-in and frozen-account messages; toastText
	 * is given new text before each show.
	 */
	public TaskAdapter(Context context, List<TaskEntity> list) {
		this.list = list;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		toast = MethodUtil.getToast(context);
		View toastView = layoutInflater.inflate(R.layout.toast_text_layout, null);
		toastText = (TextView) toastView.findViewById(R.id.toast_text);
		toast.setView(toastView);
	}
	
	public TaskAdapter(Context context, List<TaskEntity> list, boolean isCollection) {
		this(context, list);
		this.isCollection = isCollection;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TaskEntity getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids shift when collection mode removes a row.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskView taskView;
		// View-holder pattern: the child views are looked up once per inflated row, then fetched
		// from its tag when the row is recycled.
		if (convertView == null) {
			taskView = new TaskView();
			convertView = layoutInflater.inflate(R.layout.task_child, null);
			taskView.childImg = (ImageView) convertView.findViewById(R.id.task_img);
			taskView.taskTitle = (TextView) convertView.findViewById(R.id.task_title);
			taskView.taskDate = (TextView) convertView.findViewById(R.id.task_date);
			taskView.taskPerson = (TextView) convertView.findViewById(R.id.task_in_person_num);
			taskView.pb = (RoundCornerProgressBar) convertView.findViewById(R.id.task_progressbar);
			taskView.taskProgressNum = (TextView) convertView.findViewById(R.id.progress_num);
			taskView.collectionState = (ImageView) convertView.findViewById(R.id.task_collection_state);
			taskView.taskCollection = (TextView) convertView.findViewById(R.id.task_collection_text);
			taskView.collectionLayout = convertView.findViewById(R.id.task_collection);
			convertView.setTag(taskView);
		} else {
			taskView = (TaskView) convertView.getTag();
		}

		// Final so the two click listeners below capture this row's task.
		final TaskEntity task = list.get(position);

		if (task.getImage() != null) {
			MethodUtil.setImgBitmap(taskView.childImg, task.getImage(), R.drawable.default_pic);
		}

		int status, personCount;
		float percent;
		String startDate,endDate;
		// contribution tasks whose draft phase is not over show the draft data
		if (task.getDraftStatus() == TASK_ALREADY_OVER || task.getType() != TASK_CONTRIBUTION) {
			startDate = task.getStartDate();
			endDate = task.getEndDate();
			personCount = task.getPersonCount();
			status = task.getStatus();
			percent = task.getPercent();
		} else {
			startDate = task.getDraftStartDate();
			endDate = task.getDraftEndDate();
			personCount = task.getDraftPersonCount();
			status = task.getDraftStatus();
			percent = task.getDraftPercent();
		}

		// keep partial percentages from rounding to 0 or 100
		if (percent > 0 && percent < 1) {
			percent = 1;
		} else if (percent > 99 && percent < 100) {
			percent = 99;
		}
		int progress = Math.round(percent);
		
		if(startDate != null && endDate != null){
			// Keeps only the text before the first space in each value, so a date-time string
			// shows just its date part.
			taskView.taskDate.setText(startDate.split(" ")[0] + "至" + endDate.split(" ")[0]);
		}
		taskView.taskTitle.setText(task.getTitle());
		taskView.taskPerson.setText(personCount + "人已完成");
		MethodUtil.updateTextViewColor(taskView.taskPerson, "人", context, true);
		// Any nonzero progress below 5 is drawn as 5, so a small share stays visible on the bar.
		// Example: 0.4 percent becomes 1, then is drawn as 5.
		if(progress < 5 && progress > 0){
			taskView.pb.setProgress(5);
		}else{
			taskView.pb.setProgress(progress);
		}

		// Both prefixes are two characters long, which is what the span from 0 to 2 below relies
		// on.
		String msg = "投票";
		if (task.getDraftStatus() == TASK_ALREADY_OVER || task.getType() != TASK_CONTRIBUTION) {
			msg = "投票";
		} else {
			msg = "投稿";
		}

		taskView.taskProgressNum.setText(msg + "进行中");
		// Only the in-progress status draws the bar in light orange; every other status uses the
		// grey progress colour.
		if (status == TASK_NOT_START) {
			taskView.taskProgressNum.setText(msg + "未开始");
			taskView.pb.setProgressColor(ContextCompat.getColor(context, R.color.progress_gay));
		} else if (status == TASK_ALREADY_OVER) {
			taskView.taskProgressNum.setText(msg + "已结束");
			taskView.pb.setProgressColor(ContextCompat.getColor(context, R.color.progress_gay));
		} else if (status == TASK_CARRY_ON){
			taskView.taskProgressNum.setText(msg + "进行中");
			taskView.pb.setProgressColor(ContextCompat.getColor(context, R.color.light_orange));
		} else {
			taskView.taskProgressNum.setText(msg + "即将开始");
			taskView.pb.setProgressColor(ContextCompat.getColor(context, R.color.progress_gay));
		}
		SpannableString sb = new SpannableString(taskView.taskProgressNum.getText().toString());
		// Styles exactly the two-character vote or draft prefix chosen above, leaving the status
		// word in the default style.
		sb.setSpan(new TextAppearanceSpan(context, R.style.task_text_style), 0, 2,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		taskView.taskProgressNum.setText(sb);

		// The collected state is shown only for a logged-in user whose task has hasCollected 1.
		// Collection mode then forces the collected look regardless.
		if (MethodUtil.user != null) {
			if (task.getHasCollected() == 1) {
				taskView.collectionState.setImageResource(R.drawable.collection_on);
				taskView.taskCollection.setText("取消收藏");
			}else{
				taskView.collectionState.setImageResource(R.drawable.collection_off);
				taskView.taskCollection.setText("收藏");
			}
		} else {
			taskView.collectionState.setImageResource(R.drawable.collection_off);
			taskView.taskCollection.setText("收藏");
		}
		
		if(isCollection){
			taskView.collectionState.setImageResource(R.drawable.collection_on);
			taskView.taskCollection.setText("取消收藏");	
		}
		
		
		// A new listener is set on every getView call, so a recycled row always acts on its
		// current task and position.
		taskView.collectionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (MethodUtil.user == null) {
					toastText.setText(R.string.collection_toast_text);
					toast.show();
					return;
				}

				if (MethodUtil.user != null && MethodUtil.isFreeze()) {
					MethodUtil.showFreezeToast(toastText, toast, context);
					return;
				}

				// Code 2 asks the server to uncollect and code 1 to collect. In collection mode
				// the code is always 2.
				if (task.getHasCollected() == 1 || isCollection) {
					hasCollected = 2;
				} else {
					hasCollected = 1;
				}
				id = task.getId();
				onClickTask = task;
				// The icon and label are found under the clicked collect area, so the reply
				// updates the row that was tapped.
				collectedImgView = (ImageView) view.findViewById(R.id.task_collection_state);
				collectedTextView = (TextView) view.findViewById(R.id.task_collection_text);
				collectionTaskRun.run();
				// The row is removed right after the request is sent, without waiting for the
				// reply.
				if(isCollection){
					list.remove(position);
					notifyDataSetChanged();
				}
			}
		});
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int type;

				// Opens in contribution mode only while the draft phase is in progress (draft
				// status 1). A contribution task whose draft has not started shows draft figures
				// but still opens in vote mode.
				if (task.getDraftStatus() == TASK_CARRY_ON && task.getType() == TASK_CONTRIBUTION) {
					type = TASK_CONTRIBUTION;
				} else {
					type = TASK_VOTE;
				}

				Intent intent = new Intent(context, TaskDetailActivity.class);
				intent.putExtra("hasCollected", task.getHasCollected());
				intent.putExtra("id", task.getId());
				intent.putExtra("title", task.getTitle());
				intent.putExtra("img", task.getImage());
				// The position extra identifies which row the detail screen was opened from.
				intent.putExtra("position", position);
				intent.putExtra("url", "http://api.service.example/am-v30/api/goGetVoteInfo/");
				intent.putExtra("type", type);
				((Activity) context).startActivityForResult(intent, UPDATE_TASK_STATUS);
			}
		});
		return convertView;
	}

	private class TaskView {
		public ImageView childImg;
		public TextView taskTitle;
		public TextView taskDate;
		public TextView taskPerson;
		public RoundCornerProgressBar pb;
		public TextView taskProgressNum;
		public ImageView collectionState;
		public TextView taskCollection;
		public View collectionLayout;
	}
	
	/**
	 * Copies the hand-off fields into final locals first, so a later tap that overwrites the
	 * fields cannot change what this request's reply updates.
	 */
	private Runnable collectionTaskRun = new Runnable() {
		@Override
		public void run() {
			final int hasCollected = TaskAdapter.this.hasCollected;
			final TaskEntity onClickTask = TaskAdapter.this.onClickTask;
			final ImageView collectedImgView = TaskAdapter.this.collectedImgView;
			final TextView collectedTextView = TaskAdapter.this.collectedTextView;
			// Built from the id field, the 1 or 2 code and the user's token. The click guard has
			// already ensured that a user is logged in.
			String url = "http://api.service.example/am-v30/api/CollectVote/" + id + "/" + hasCollected + "/" + MethodUtil.user.getToken();
			OkHttpClientService.getAsyn(url, new ResultCallback<ResponseObject>() {
				@Override
				public void onError(Request request, Exception e) {
				}
				
				@Override
				public void onResponse(ResponseObject response) {
					// Each successful reply inflates its own toast view and installs it on the
					// shared toast before showing it.
					View toastView = layoutInflater.inflate(R.layout.toast_text_layout, null);
					TextView toastText = (TextView) toastView.findViewById(R.id.toast_text);
					// The icon, label and entity flag change only when the response reports
					// success; any other reply leaves the row as it was.
					if (response.getResponse().isSuccess()){
						if (hasCollected == 1) {
							collectedImgView.setImageResource(R.drawable.collection_on);
							collectedTextView.setText("取消收藏");
							toastText.setText(R.string.collection_success_toast_text);
							onClickTask.setHasCollected(1);
						} else {
							collectedImgView.setImageResource(R.drawable.collection_off);
							collectedTextView.setText("收藏");
							toastText.setText(R.string.collection_fail_toast_text);
							onClickTask.setHasCollected(0);
						}
						toast.setView(toastView);
						toast.show();
					}
				}
			});
		}
	};
	
	/**
	 * Converts an adapter index into a child index among the on-screen rows. Example: first
	 * visible position 5 and 1 header give 4, so index 6 maps to child 2. An off-screen row yields
	 * null and is skipped; getView redraws it from its entity later.
	 */
	public void updateItem(int index, LoadingListView listView) {
		TaskEntity task = getItem(index);
		int visibleFirstPosi = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		View childItem = listView.getChildAt(index - visibleFirstPosi);
		if (childItem != null) {
			ImageView collectedImageView = (ImageView) childItem.findViewById(R.id.task_collection_state);
			TextView collectedTextView = (TextView) childItem.findViewById(R.id.task_collection_text);
			if (MethodUtil.user != null) {
				if (task.getHasCollected() == 1) {
					collectedImageView.setImageResource(R.drawable.collection_on);
					collectedTextView.setText("取消收藏");

				} else {
					collectedImageView.setImageResource(R.drawable.collection_off);
					collectedTextView.setText("收藏");
				}
			} else {
				collectedImageView.setImageResource(R.drawable.collection_off);
				collectedTextView.setText("收藏");
			}
		}
	}
	
	public void setList(List<TaskEntity> list) {
		// Only replaces the reference; the caller must call notifyDataSetChanged for the list to
		// redraw.
		this.list = list;
	}

	public List<TaskEntity> getList() {
		return this.list;
	}
}
