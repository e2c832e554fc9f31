/*
 * Lets the user edit the nickname or personal signature passed in by the caller and sends the
 * edited text back as the result. The header title from the intent picks the mode: the nickname
 * title caps input at 15 characters and anything else caps it at 20. Saving rejects blank input
 * with a toast and otherwise finishes with RESULT_OK and the text under "update_date".
 */
package com.rendavan.activity.personal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.home.activity.R;
import com.rendavan.util.MethodUtil;

/**
 * 类名：UpdateUserDateActivity 功能描述：修改用户昵称、个性签名
 */
public class UpdateUserDateActivity extends Activity implements View.OnClickListener {

    private String headerName;
    /**
     * The current value to edit, read from the "date" extra and put into the edit box as its
     * starting text.
     */
    private String date;
    private EditText updateEdit;
    private Toast toast;
    private String toastStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_date_layout);
        initView();
    }

    private void initView() {
        toast = MethodUtil.getToast(this);
        findViewById(R.id.back).setOnClickListener(this);
        TextView headerNameView = (TextView) findViewById(R.id.rendavan_header_name);
        if (getIntent().getExtras() != null) {
            headerName = getIntent().getExtras().getString("header_name");
            headerNameView.setText(headerName);
            date = getIntent().getExtras().getString("date");
        }
        TextView functionText = (TextView) findViewById(R.id.function_name);
        functionText.setText("保存");
        View function = findViewById(R.id.function_layout);
        function.setOnClickListener(this);
        functionText.setVisibility(View.VISIBLE);
        updateEdit = (EditText) findViewById(R.id.update_edit);
        // When there are no extras, headerName is null and the field falls back to the signature
        // mode with a 20 character limit.
        if ("修改昵称".equals(headerName)) {
            updateEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15) });
            updateEdit.setHint("请输入您的昵称(不超过15个字符)");
            toastStr = "昵称";
        } else {
            updateEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
            updateEdit.setHint("请输入您的个性签名(不超过20个字符)");
            toastStr = "个性签名";
        }
        updateEdit.setText(date);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back:
            onBackPressed();
            break;
        case R.id.function_layout:
            // Whitespace-only input counts as empty, but the text sent back keeps its leading and
            // trailing spaces.
            if (TextUtils.isEmpty(updateEdit.getText().toString().trim())) {
                // The toast uses a custom layout, so its message goes into the toast_text view
                // instead of through setText on the toast.
                TextView tv = (TextView) toast.getView().findViewById(R.id.toast_text);
                tv.setText("您的" + toastStr + "不能为空");
                toast.show();
            } else {
                Intent intent = new Intent();
                intent.putExtra("update_date", updateEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
            break;
        default:
            break;
        }
    }
}
