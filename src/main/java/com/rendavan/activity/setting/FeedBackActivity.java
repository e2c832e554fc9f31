/*
 * Shows a text box for user feedback and posts it to the server. onCreate wires the back view and
 * the header's submit view to onClick. Submit rejects empty text, builds a JSON body into the json
 * field, then runs postRun directly on the same thread. postRun posts that body and, on a
 * successful reply, shows a fixed toast and closes the screen; otherwise the toast carries the
 * server's message.
 */
package com.rendavan.activity.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.squareup.okhttp.Request;

import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class FeedBackActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private EditText feedbackText;
	/**
	 * One toast from MethodUtil.getToast is reused for every message; tv is its text view, so text
	 * is set on tv and then t.show() is called.
	 */
	private Toast t;
	private TextView tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		((TextView) findViewById(R.id.rendavan_header_name)).setText("意见反馈");
		mContext = this;
		View back = findViewById(R.id.back);
		back.setOnClickListener(this);
		feedbackText = (EditText) findViewById(R.id.feedback_text);
		TextView functionName = ((TextView) findViewById(R.id.function_name));
		functionName.setVisibility(View.VISIBLE);
		functionName.setText("提交");
		View function = findViewById(R.id.function_layout);
		function.setOnClickListener(this);
		t = MethodUtil.getToast(this);
		tv = (TextView) t.getView().findViewById(R.id.toast_text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.function_layout:
			// isEmpty only tests for length zero, so text made only of spaces, such as "  " with
			// length 2, passes and is sent.
			if (TextUtils.isEmpty(feedbackText.getText().toString())) {
				tv.setText("请输入信息");
				t.show();
				break;
			}
			// quote() escapes the user text so it stays a single JSON string value
			json = "{\"request\":{\"opinion\":" + JSONObject.quote(feedbackText.getText().toString()) + " }  }";
			postRun.run();
			break;

		default:
			break;
		}
	}

	/**
	 * Written by onClick just before postRun runs, and read by postRun at call time.
	 */
	private String json = "";
	private Runnable postRun = new Runnable() {

		@Override
		public void run() {
			// The token is appended to the path; when MethodUtil.user is null nothing is appended
			// after the final slash.
			OkHttpClientService.postJson("http://api.service.example/am-v30/api/UploadUserOpinion/" + (MethodUtil.user == null ? "" : MethodUtil.user.getToken()), json,
					new ResultCallback<ResponseObject>() {

						@Override
						public void onError(Request request, Exception e) {

						}

						@Override
						public void onResponse(ResponseObject response) {
							// The server message is set first so the failure branch shows it; on
							// success it is overwritten with the fixed text.
							tv.setText(response.getResponse().getMessage());
							if (response.getResponse().isSuccess()) {
								tv.setText("反馈成功");
								t.show();
								((Activity) mContext).finish();
							} else {
								t.show();
							}
						}
					});
		}
	};

}
