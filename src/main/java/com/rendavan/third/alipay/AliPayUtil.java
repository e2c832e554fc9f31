/*
 * Starts an Alipay payment for an order string that is already built, and reports the outcome with
 * a toast. The constructor keeps the context; pay later casts it to Activity for PayTask and also
 * uses it for the toast, so it has to be an Activity.
 */
package com.rendavan.third.alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付
 */
public class AliPayUtil {

	private Context mContext;

	public AliPayUtil(Context context) {
		mContext = context;
	}

	/**
	 * PayTask blocks until Alipay answers, so it runs on its own thread; the outcome is shown on
	 * the main thread. Only resultStatus 9000 means the order was paid.
	 */
	public void pay(final String orderInfo) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If the stored context is not an Activity, this cast throws ClassCastException on
				// the worker thread.
				Map<String, String> result = new PayTask((Activity) mContext).payV2(orderInfo, true);
				// The constant is compared against the map value, so a missing resultStatus counts
				// as failure instead of throwing NullPointerException.
				final boolean paid = "9000".equals(result.get("resultStatus"));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, paid ? "支付成功" : "支付失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}).start();
	}
}
