/*
 * Drives one phone-number form used for both sign-up and password recovery, chosen by the
 * "activity_type" intent extra. Sending an SMS code is a chain: an image captcha is shown, the
 * account's existence is checked against the mode, then the SMS request is made and a 60-second
 * countdown blocks resends. Submitting validates the fields locally, builds a JSON body by hand
 * with the hashed password, and posts it for sign-up or puts it for recovery. The flags isRunCode,
 * isPhoneCode and isRegister stop requests from overlapping.
 */
package com.rendavan.activity.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.setting.SettingActivity;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.MyEditText;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;

/**
 * 注册，忘记密码界面
 *
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

    private TextView getPhoneCodeButton, register;
    private EditText password, vcode, againpassword, phoneCode;
    private MyEditText phone;
    private ImageView codeImage;
    private CheckBox accountCheckBox;
    /**
     * isRunCode is true while the existence check or SMS request is in flight, isPhoneCode while
     * the countdown runs, and isRegister while a sign-up request is pending; each is cleared by
     * the matching callback or by the timer finishing.
     */
    private boolean isRunCode = false, isRegister = false, isPhoneCode = false;//是否执行获取验证码方法
    private TimeCount time;
    private Context mContext;
    private Toast toast;
    private TextView toastText;
    /**
     * Mode taken from the launching intent; "register" means sign-up and any other value means
     * password recovery.
     */
    private String type = "";
    private LayoutInflater layoutInflater;
    private String registerUrl = "http://app.service.example/am-v30/api/UserRegister";
    private String findPasswordUrl = "http://app.service.example/am-v30/api/FindPassword";
    /**
     * Request body built in onClick just before mRegisterRun or mfindPasswordRun runs; both read
     * it from this field, so it must be set first.
     */
    private String json = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        type = getIntent().getStringExtra("activity_type");
        // Only the sign-up layout has the agreement checkbox, so accountCheckBox stays null in
        // recovery mode.
        if (type.equals("register")) {
            setContentView(R.layout.register_layout);
            TextView title = (TextView) findViewById(R.id.rendavan_header_name);
            title.setText("成为熊宝");
            findViewById(R.id.account_xy).setOnClickListener(this);
            accountCheckBox = (CheckBox) findViewById(R.id.account_agreement_checkbox);
            accountCheckBox.setButtonDrawable(R.drawable.select_yes);
            // The checkbox image and the submit button's background follow the agreement state;
            // the submit handler separately ignores taps while it is unchecked.
            accountCheckBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        accountCheckBox.setButtonDrawable(R.drawable.select_yes);
                        register.setBackgroundResource(R.drawable.login_button);
                    } else {
                        accountCheckBox.setButtonDrawable(R.drawable.select_no);
                        register.setBackgroundResource(R.drawable.get_card_button);
                    }
                }
            });
            accountCheckBox.setOnClickListener(this);
        } else {
            setContentView(R.layout.find_password_layout);
            TextView title = (TextView) findViewById(R.id.rendavan_header_name);
            title.setText("找回密码");
        }
        View back = findViewById(R.id.back);
        back.setOnClickListener(this);
        toast = MethodUtil.getToast(this);
        // A single custom toast is reused for every message: callers set toastText and then call
        // show.
        toastText = (TextView) toast.getView().findViewById(R.id.toast_text);
        layoutInflater = LayoutInflater.from(this);
        initView();
    }


    private void initView() {
        password = (EditText) findViewById(R.id.password_edit);
        phone = (MyEditText) findViewById(R.id.phone_edit);
        againpassword = (EditText) findViewById(R.id.again_password_edit);
        phoneCode = (EditText) findViewById(R.id.phone_code_edit);
        getPhoneCodeButton = (TextView) findViewById(R.id.get_code);
        getPhoneCodeButton.setOnClickListener(this);
        register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(this);
        // 60-second countdown that ticks once per second; it is started only after an SMS code is
        // sent.
        time = new TimeCount(60000, 1000);
        codeImage = (ImageView) findViewById(R.id.code_img);
        codeImage.setOnClickListener(this);
        // Loads the first image captcha as soon as the form appears, because an SMS code can't be
        // requested until its text is typed.
        getVerificationCodeRun.run();
        vcode = (EditText) findViewById(R.id.verification_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both modes report under the same "register" page name.
        TCAgent.onPageStart(this, "register");
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPageEnd(this, "register");
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.back: // 返回
                onBackPressed();
                break;
            case R.id.code_img:
                getVerificationCodeRun.run();
                break;
            case R.id.get_code: // 获取验证码
                if (TextUtils.isEmpty(phone.getText().toString())) {
                    toastText.setText("请输入手机号");
                    toast.show();
                    break;
                }
                if (TextUtils.isEmpty(vcode.getText().toString())) {
                    toastText.setText("请输入验证码");
                    toast.show();
                    break;
                }
                // isRunCode blocks a second tap while the existence check or SMS request is still
                // pending.
                if (isRunCode) {
                    toastText.setText("请勿重复发送验证码");
                    toast.show();
                    break;
                }

                // While the countdown runs, isPhoneCode is true and the tap is ignored without a
                // message; otherwise the chain starts with the account check.
                if (!isPhoneCode) {
                    isRunCode = true;
                    checkAccountIsExistRun.run();
                }

                break;
            case R.id.register:
                if (!isRegister) {
                    // In sign-up mode an unchecked agreement silently blocks submission; the null
                    // test covers recovery mode, where the checkbox doesn't exist.
                    if (type.equals("register") && (accountCheckBox == null || !accountCheckBox.isChecked())) {
                        break;
                    }
                    // confirmationRegister has already put the first failing rule's message into
                    // toastText.
                    if (!confirmationRegister()) {
                        toast.show();
                        break;
                    }
                    String deviceId = "";
                    String appVersion = "";
                    String phoneModel = "";
                    String systemVersion = "";
                    String marketVersion = "";
                    String JsonPrams = "";
                    if (type.equals("register")) {
                        // Only sign-up sets isRegister; mRegisterRun's callbacks clear it again.
                        isRegister = true;
                        // Each extra field carries its own leading comma, so it can be appended
                        // after "account" or left as an empty string in recovery mode.
                        deviceId = ",\"deviceId\":\"" + MethodUtil.getOnlyCode(this) + "\"";
                        appVersion = ",\"appVersion\":\"" + SettingActivity.getVersion(this) + "\"";
                        phoneModel = ",\"phoneModel\":\"" + Build.BRAND + " " + Build.MODEL + "\"";
                        systemVersion = ",\"systemVersion\":\" Android " + Build.VERSION.RELEASE + "\"";
                        marketVersion = ",\"marketVersion\":\"" + MethodUtil.getChannelName(this) + "\"";
                        // The password is sent as its MethodUtil.md5 value; sign-up uses the key
                        // md5Password and recovery uses newMd5Password.
                        JsonPrams = "\"md5Password\":\"" + MethodUtil.md5(password.getText().toString()) + "\", ";
                    } else {
                        JsonPrams = "\"newMd5Password\":\"" + MethodUtil.md5(password.getText().toString()) + "\", ";
                    }

                    // For sign-up the result looks like {"request":{"captcha":"<sms code>",
                    // "md5Password":"<hash>",
                    // "account":"<phone>","deviceId":"...",...,"marketVersion":"..." }  }; for
                    // recovery the five device fields are empty, leaving only captcha,
                    // newMd5Password and account.
                    json = "{\"request\":{\"captcha\":\"" + phoneCode.getText().toString() + "\", " + JsonPrams +
                            "\"account\":\"" + phone.getText().toString() + "\"" + deviceId + appVersion +
                            phoneModel + systemVersion + marketVersion + " }  }";
                    if (type.equals("register")) {
                        mRegisterRun.run();
                    } else {
                        mfindPasswordRun.run();
                    }
                }
                break;
            case R.id.account_xy:
                intent = new Intent(this, AccountAgreementWebActivity.class);
                startActivity(intent);
                break;
        }
    }

    // 定义一个倒计时的内部类
    private class TimeCount extends CountDownTimer {
        /**
         * Counts down the SMS resend wait; start() is called only on the success path of
         * mGetPhoneCodeRun.
         */
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            getPhoneCodeButton.setText("重发验证码");
            getPhoneCodeButton.setBackgroundResource(R.drawable.login_button);
            // Clearing isPhoneCode lets the get-code tap work again.
            isPhoneCode = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Shows whole seconds left by integer division, so 45999 ms displays "45秒后重新发送";
            // setting isPhoneCode on every tick keeps taps blocked until onFinish.
            getPhoneCodeButton.setText(millisUntilFinished / 1000 + "秒后重新发送");
            getPhoneCodeButton.setBackgroundResource(R.drawable.get_card_button);
            isPhoneCode = true;
        }
    }

    /**
     * Returns the Wi-Fi MAC address with its colons removed, or the default string if the Wi-Fi
     * service, connection info or address is missing or if any exception is thrown.
     */
    public static String getMacAddress(Context context) {
        String marAddress = "000000000000";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = null;
            if (wifi != null) {
                info = wifi.getConnectionInfo();
            }
            if (info != null && !TextUtils.isEmpty(info.getMacAddress())) {
                marAddress = info.getMacAddress().replace(":", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return marAddress;
    }

    /**
     * 验证输入信息是否符合要求
     */
    private boolean confirmationRegister() {
        // Rules are checked in order, and only the first failure's message is written to
        // toastText; the caller shows it.
        boolean isValid = true;
        if (TextUtils.isEmpty(phone.getText().toString())) {//手机号
            toastText.setText("用户手机号码不能为空！");
            isValid = false;
        } else if (phone.getText().toString().length() != 11) {
            toastText.setText("请输入正确的手机号码！");
            isValid = false;
        } else if (TextUtils.isEmpty(phoneCode.getText().toString())) {
            toastText.setText("请输入验证码");
            isValid = false;
        } else if (TextUtils.isEmpty(password.getText().toString())) {
            toastText.setText("请输入密码");
            isValid = false;
        } else if (!(password.length() >= 6 && password.length() <= 18)) {
            toastText.setText("请输入6-18位密码");
            isValid = false;
        } else if (TextUtils.isEmpty(againpassword.getText().toString())) {
            toastText.setText("请再次输入密码");
            isValid = false;

        } else if (!password.getText().toString().equals(againpassword.getText().toString())) {
            toastText.setText("两次密码不一致，请重新输入");
            isValid = false;
        }
        return isValid;
    }

    /*******************************************
     * Service
     ******************************************/

    private Runnable mGetPhoneCodeRun = new Runnable() {

        @Override
        public void run() {

            // The phone number and the typed image captcha are appended as path segments.
            String url = "http://app.service.example/am-v30/api/UserGetCAPTCHA/" + phone.getText().toString() + "/" + vcode.getText().toString();

            OkHttpClientService.getAsyn(url, new ResultCallback<ResponseObject>() {
                @Override
                public void onError(Request request, Exception e) {
                    isRunCode = false;
                    toastText.setText("短信验证码发送失败");
                    toast.show();
                }

                @Override
                public void onResponse(ResponseObject response) {
                    // isRunCode is cleared on any reply, so another attempt is possible.
                    isRunCode = false;
                    if (response.getResponse().isSuccess()) {
                        // Only a successful send starts the countdown.
                        time.start();
                        toastText.setText("验证码已发送, 请查看手机短信!");
                        toast.show();
                    } else {
                        // An ILLEGAL_TOKEN reply is shown as a wrong image captcha and a new image
                        // is loaded; any other failure shows the server's own message.
                        if ("ILLEGAL_TOKEN".equals(response.getResponse().getMessage())) {
                            toastText.setText("图形验证码错误,请刷新！");
                            getVerificationCodeRun.run();
                        } else {
                            toastText.setText(response.getResponse().getMessage());
                        }

                        toast.show();
                    }
                }
            });
        }
    };


    /**
     * 验证账号是否存在
     */
    private Runnable checkAccountIsExistRun = new Runnable() {

        @Override
        public void run() {
            // First step of the get-code chain; its reply decides whether mGetPhoneCodeRun may
            // run.
            String url = "http://app.service.example/am-v30/api/CheckAccountIsExist/" + phone.getText().toString();

            OkHttpClientService.getAsyn(url, new ResultCallback<ResponseObject>() {
                @Override
                public void onError(Request request, Exception e) {
                    isPhoneCode = false;
                    isRunCode = false;
                    toastText.setText("短信验证码发送失败");
                    toast.show();
                }

                @Override
                public void onResponse(ResponseObject response) {
                    // Sign-up goes on only for a new number and recovery only for an existing one;
                    // the mismatched case clears isRunCode and explains why, while on the other
                    // paths isRunCode stays set until mGetPhoneCodeRun's callbacks clear it.
                    if (!response.getResponse().isExist()) {
                        if (type.equals("register")) {
                            mGetPhoneCodeRun.run();
                        } else {
                            isRunCode = false;
                            toastText.setText("该手机未注册");
                            toast.show();
                        }

                    } else {

                        if (type.equals("register")) {
                            isRunCode = false;
                            toastText.setText("该用户已存在");
                            toast.show();
                        } else {
                            mGetPhoneCodeRun.run();
                        }
                    }
                }
            });
        }
    };

    /**
     * 注册
     */
    private Runnable mRegisterRun = new Runnable() {

        @Override
        public void run() {
            // Posts the json field built in onClick; a network error only allows submission again.
            OkHttpClientService.postJson(registerUrl, json, new ResultCallback<ResponseObject>() {
                @Override
                public void onError(Request request, Exception e) {
                    isRegister = false;
                }

                @Override
                public void onResponse(ResponseObject response) {
                    // The server message is shown by default and is replaced by the success text
                    // when the account is created.
                    toastText.setText(response.getResponse().getMessage());
                    if (response.getResponse().isSuccess()) {
                        toastText.setText("获得称谓\"熊宝\"");
                        Intent intent = new Intent();
                        intent.putExtra("phone", phone.getText().toString());
                        intent.putExtra("password", password.getText().toString());
                        // Returns the entered phone and password to the caller as the result
                        // before the activity finishes.
                        RegisterActivity.this.setResult(RESULT_OK, intent);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.show();
                        ((Activity) mContext).finish();
                    }
                    // Runs on both paths, so on success the toast is shown a second time;
                    // isRegister is reset in either case.
                    toast.show();
                    isRegister = false;
                }
            });
        }
    };

    /**
     * 找回密码
     */
    private Runnable mfindPasswordRun = new Runnable() {

        @Override
        public void run() {
            // Recovery sends the same body with PUT; the activity closes only when the server
            // reports success.
            OkHttpClientService.putJson(findPasswordUrl, json, new ResultCallback<ResponseObject>() {
                @Override
                public void onError(Request request, Exception e) {

                }

                @Override
                public void onResponse(ResponseObject response) {
                    toastText.setText(response.getResponse().getMessage());
                    if (response.getResponse().isSuccess()) {
                        toast.show();
                        ((Activity) mContext).finish();
                    } else {
                        toast.show();
                    }
                }
            });
        }
    };

    /**
     * 获取图形验证码
     */
    private Runnable getVerificationCodeRun = new Runnable() {

        @Override
        public void run() {
            String url = "http://app.service.example/am-v30/api/GetVerificationCode";
            // Loads the captcha image into codeImage; this runs at startup, when the image is
            // tapped, and after an ILLEGAL_TOKEN reply.
            OkHttpClientService.displayAvatar(codeImage, url, 0, 0);

        }
    };


}
