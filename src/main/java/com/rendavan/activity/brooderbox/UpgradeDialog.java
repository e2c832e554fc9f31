/*
 * Shows a level-up dialog from two string extras. The code extra is turned into a number by
 * IntegralStatusUtil.getLvNum and shown alone, and the lv extra is appended to a fixed label whose
 * lv part is colored. Tapping the close image ends the activity.
 */
package com.rendavan.activity.brooderbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.rendavan.home.activity.R;
import com.rendavan.util.IntegralStatusUtil;

@SuppressLint("NewApi")
public class UpgradeDialog extends Activity{
	
	private String mLv;
    private String mCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.upgrade_dialog);
	    if(getIntent() != null){
            mLv = getIntent().getExtras().getString("lv");
            mCode = getIntent().getExtras().getString("code");
	    }
        TextView upLvNum = (TextView) findViewById(R.id.lv_num_text);
        // Appending an empty string turns the int into text, so setText shows the number instead
        // of treating it as a resource ID.
        upLvNum.setText(IntegralStatusUtil.getLvNum(mCode) + "");
        TextView upLv = (TextView) findViewById(R.id.lv_text);
        upLv.setText("最新达到的等级" + mLv);
        String text = upLv.getText().toString();
        SpannableStringBuilder builder = SpannableStringBuilder.valueOf(text);
        ForegroundColorSpan yellowSpan = new ForegroundColorSpan(ContextCompat.getColor(UpgradeDialog.this, R.color.red));
        // The literal before mLv is seven characters long, so a span from index 7 to the end
        // colors only the mLv text with R.color.red; a new prefix needs a new start index.
        builder.setSpan(yellowSpan, 7, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        upLv.setText(builder);
	    findViewById(R.id.close_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
