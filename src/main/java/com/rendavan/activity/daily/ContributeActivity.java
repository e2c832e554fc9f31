/*
 * Runs the screen for writing and submitting one contribution, made of an author name, phone,
 * title, body text and at most one picture, tied to the vote item passed in the intent. Pictures
 * live in the shared static lists of Bimp, which onCreate clears and then refills from a saved
 * draft when a draft id is passed in. The submit click validates the fields, builds the request
 * JSON into the json field and runs postCardRun; on success that runnable may reuse json for
 * mIntegralSaveRun. Leaving with unsaved input opens a bottom popup whose buttons save the draft
 * to the local database, discard it or cancel.
 */
package com.rendavan.activity.daily;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavan.activity.brooderbox.UpgradeDialog;
import com.rendavan.activity.post.ImageGridActivity;
import com.rendavan.db.DBManager;
import com.rendavan.entity.CardDetailEntity;
import com.rendavan.entity.DraftEntity;
import com.rendavan.entity.DraftPicEntity;
import com.rendavan.entity.ImageItem;
import com.rendavan.entity.SigninStatus;
import com.rendavan.home.activity.R;
import com.rendavan.http.OkHttpClientService;
import com.rendavan.http.ResultCallback;
import com.rendavan.http.json.ResponseObject;
import com.rendavan.util.Bimp;
import com.rendavan.util.MethodUtil;
import com.rendavan.widget.InputMethodRelativeLayout;
import com.rendavan.widget.InputMethodRelativeLayout.OnSizeChangedListener;
import com.rendavan.widget.MyEditText;
import com.squareup.okhttp.Request;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日更投稿
 *
 */
@SuppressLint("SimpleDateFormat")
public class ContributeActivity extends Activity implements OnClickListener,OnSizeChangedListener {

    /**
     * Page name reported to both analytics SDKs; onResume and onPause send matching start and end
     * events with it.
     */
    private String mPageName = "ContributeActivity";

    private Context mContext;

    /**
     * Returning from another activity, such as the image picker, reruns the adapter's loading
     * thread so the grid shows the current picture list.
     */
    @Override
    protected void onRestart() {
        adapter.update();
        super.onRestart();
    }


    private InputMethodRelativeLayout layout;

    private TextView hintImg;

    /**
     * Local database for draft rows (table draft_detail) and their picture rows (table pic_adr).
     */
    private DBManager db;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contribute_layout);

        hintImg = (TextView) findViewById(R.id.image_hint);

        db = new DBManager(this);

        mContext = this;

        // One shared toast is reused for every message; only the text of its toast_text view
        // changes before each show.
        t = MethodUtil.getToast(this);
        tv = (TextView) t.getView().findViewById(R.id.toast_text);
        picH = (int) getResources().getDimension(R.dimen.post_add_pic_h);
        picW = (int) getResources().getDimension(R.dimen.post_add_pic_w);

        ((TextView) findViewById(R.id.rendavan_header_name)).setText("编辑投稿");

        TextView functionText = ((TextView) findViewById(R.id.function_name));
        functionText.setVisibility(View.VISIBLE);
        functionText.setText("投稿");
        functionText.getPaint().setFakeBoldText(true);

        postGridview = (GridView) findViewById(R.id.post_img_gridview);
        postGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
        maskLayout = findViewById(R.id.mask_layout);
        // Bimp holds static state that outlives this activity, so it is reset here before a
        // draft's pictures are loaded into it.
        Bimp.tempSelectBitmap.clear();
        Bimp.pth.clear();
        Bimp.max = 0;

        // Without extras, draftId and id stay 0 and title and content stay empty strings, so the
        // screen opens as a new, blank contribution.
        if(getIntent().getExtras() != null){
            cardContent = getIntent().getExtras().getString("content");
            cardTitle = getIntent().getExtras().getString("title");
            draftId = getIntent().getExtras().getInt("draftId");
            id = getIntent().getExtras().getInt("id");
        }

        // A nonzero draftId means a saved draft is being reopened: its stored picture paths become
        // ImageItems in Bimp.tempSelectBitmap, and the queried rows are kept in draftPicEntities
        // for later comparison and deletion.
        if(draftId != 0){
            draftPicEntities = db.queryPicAdr(draftId);

            for(int i = 0; i < draftPicEntities.size();i++){
                ImageItem imageItem = new ImageItem();
                imageItem.imagePath = draftPicEntities.get(i).getAdr();
                Bimp.tempSelectBitmap.add(imageItem);
            }
        }

        View back = findViewById(R.id.back);
        back.setOnClickListener(this);

        findViewById(R.id.function_layout).setOnClickListener(this);

        adapter = new GridAdapter(this);
        adapter.update();
        postGridview.setAdapter(adapter);

        postGridview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The picker only opens while no picture is chosen, and it is asked for one
                // picture under request code 2, which onActivityResult handles; with one picture
                // already chosen, a tap on the grid does nothing.
                if (Bimp.tempSelectBitmap.size() < 1) {
                    Intent intent = new Intent(ContributeActivity.this,
                            ImageGridActivity.class);
                    intent.putExtra("number", 1);
                    startActivityForResult(intent, 2);
                }

            }


        });

        TextView contextHint = ((TextView) findViewById(R.id.post_context_hint));
        String str1 = contextHint.getText().toString();
        SpannableString ss1 = new SpannableString(str1);
        // Recolours the hint text from its fifth character to the end, leaving the first four
        // characters in the default colour.
        ss1.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.post_hint_text_color)), 4, ss1.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contextHint.setText(ss1);

        phoneView = (EditText) findViewById(R.id.post_phone);
        nameView = (EditText) findViewById(R.id.post_title);

        contextView = (EditText) findViewById(R.id.post_context);
        // Hides the image hint when the body field gains focus while the input method is active.
        contextView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()){
                        hintImg.setVisibility(View.GONE);
                    }
                }
            }
        });

        titleView = (MyEditText) findViewById(R.id.post_name);
        titleView.setTextMaxLength(10);
        titleView.setmTextStr("作品名");
        // Unlike the body field, a focused title field also shows the hint again when the input
        // method is not active.
        titleView.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()){
                        hintImg.setVisibility(View.GONE);
                    }else{
                        hintImg.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // This layout reports keyboard show and hide through onSizeChange.
        layout = (InputMethodRelativeLayout) findViewById(R.id.edit_layout);
        layout.setOnSizeChangedListener(this);

        // Filled last, after the focus listeners and length limit are set up, from the extras or
        // the empty defaults.
        titleView.setText(cardTitle);
        contextView.setText(cardContent);

    }

    public String getString(String buffer) {
        String subStr = null;
        if (buffer == null) {
            subStr = "";
        } else {
            for (int i = buffer.length() - 1; i > 0; i--) {
                buffer.charAt(i);
            }
        }
        return subStr;
    }
    private Toast t;
    private TextView tv;
    private int picH;
    private int picW;
    /**
     * Holds the image fields built by jsonImagesString, with whitespace removed, ready to splice
     * into the request body.
     */
    private String jsonImage = "";

    private GridView postGridview;

    private MyEditText titleView;
    private EditText contextView;

    private EditText nameView;
    private EditText phoneView;

    private View maskLayout;

    private GridAdapter adapter;

    /**
     * Vote item id from the intent; it is sent as voteId on submit and stored as vote_id in a new
     * draft.
     */
    private int id;

    /**
     * Dispatches clicks from the header back and submit buttons and from the three buttons of the
     * save-draft popup, which initPopwindow wires to this same listener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                MethodUtil.hideInput(mContext, v);
                // Without a logged-in user there is nothing to save as a draft, so back leaves
                // directly.
                if(MethodUtil.user == null){
                    onBackPressed();
                }else{
                    // isShowPop stops a second popup from opening while one is already shown.
                    if(!isShowPop){
                        // For a reopened draft, the popup is offered only if isUpdate finds the
                        // text or pictures changed, and then only if something is left to save.
                        if(draftId != 0){
                            if(!isUpdate()){
                                onBackPressed();
                            }else{
                                // Leaves directly when the title and body are blank after trimming
                                // and no picture is chosen, since an empty draft would be saved.
                                if(titleView.getText().toString().trim().equals("") && contextView.getText().toString().trim().equals("") && Bimp.tempSelectBitmap.size() <= 0){
                                    onBackPressed();
                                }else{
                                    maskLayout.setVisibility(View.VISIBLE);
                                    initPopwindow();
                                    isShowPop = true;
                                }
                            }
                        }else{
                            if(titleView.getText().toString().trim().equals("") && contextView.getText().toString().trim().equals("") && Bimp.tempSelectBitmap.size() <= 0){
                                onBackPressed();
                            }else{
                                maskLayout.setVisibility(View.VISIBLE);
                                initPopwindow();
                                isShowPop = true;
                            }
                        }
                    }
                }
                break;
            // Submits the contribution; logged-out users get a toast and nothing is sent.
            case R.id.function_layout:
                if(MethodUtil.user == null){
                    tv.setText("请登录后投稿");
                    t.show();
                }else {
                    // isPostCard() validates and shows its own toast on failure; the isPostCard
                    // field then blocks a second submit until the request callback clears it.
                    if (!isPostCard()) {
                    } else {
                        if (isPostCard) {
                        } else {
                            isPostCard = true;
                            dlg = creatDialog(this);
                            maskLayout.setVisibility(View.VISIBLE);
                            // Each chosen picture is encoded to Base64 and wrapped as an image
                            // field; validation guarantees at least one, so the fragment always
                            // ends the object cleanly.
                            jsonImage = jsonImagesString();
                            // Removes spaces, tabs and line breaks, which the Base64 text may
                            // contain, so the image strings can sit inside the JSON literal.
                            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
                            Matcher m = p.matcher(jsonImage);
                            jsonImage = m.replaceAll("");
                            String content = contextView.getText().toString();

                            // The body is URL-encoded rather than JSON-escaped; if the charset is
                            // unavailable, the raw text read just above is sent instead.
                            try {
                                content = URLEncoder.encode(contextView.getText().toString(), "utf-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // Builds the body by string concatenation, so name, phone and title go
                            // through escapeJson; voteId is sent as a quoted string, and the image
                            // fields follow after the comma.
                            json = "{\"request\":{\"name\":\"" + escapeJson(nameView.getText().toString())
                                    + "\", \"phone\":\"" + escapeJson(phoneView.getText().toString())
                                    + "\", \"title\":\"" + escapeJson(titleView.getText().toString())
                                    + "\", \"content\":\"" + content + "\",\"voteId\":\"" + id + "\","
                                    + jsonImage + " }}";

                            // Called directly on the main thread; the HTTP work and its callbacks
                            // are handled by OkHttpClientService.
                            postCardRun.run();
                        }
                    }
                }
                break;
            case R.id.cancel:
                popWindow.dismiss();
                break;
            case R.id.save:
                // A reopened draft is updated in place; otherwise a new draft row is inserted and
                // its pictures are linked to it through the sysTime lookup.
                if(draftId != 0){
                    updateCardDB();
                    updatePic();

                }else{
                    saveCardDB();
                    savePicDB();
                }

                // Dismissing triggers the popup's dismiss listener, which clears isShowPop and
                // hides the mask.
                popWindow.dismiss();
                tv.setText("你的投稿已传送至\"我的草稿\"");
                t.setDuration(Toast.LENGTH_SHORT);
                t.show();
                // Leaves one second later through handler1, so the toast is visible before the
                // screen closes.
                handler1.sendEmptyMessageDelayed(1,1000);

                break;
            // Discards the input and leaves without touching the database.
            case R.id.no_save:
               popWindow.dismiss();
               onBackPressed();
                break;
        }

    }

    // Escapes backslashes and quotes so user input keeps the request JSON well-formed
    private static String escapeJson(String value) {
        // Backslashes are doubled first so that the backslashes added for quotes are not doubled
        // again; for example a"b\ becomes a\"b\\.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private ArrayList<Bitmap> draftdrr = new ArrayList<>();
    /**
     * Zero means no draft was passed in; any other value is the draft_detail row being edited.
     */
    private int draftId = 0;
    private String cardContent = "";
    private String cardTitle = "";

    /**
     * Picture rows of the reopened draft as loaded in onCreate; isUpdate compares against them and
     * updatePic deletes them by id.
     */
    private List<DraftPicEntity> draftPicEntities = new ArrayList<>();

    /**
     * Runs every check, and each failure overwrites the message, so only the last failing check is
     * shown. For example, with no picture and a blank name, the name prompt is the toast.
     */
    private boolean isPostCard() {
        boolean isTrue = true;
        String str = "";
        if (Bimp.tempSelectBitmap.size() == 0) {
            str = "请上传投稿图片";
            isTrue = false;
        }
        if (contextView.getText().toString().trim().equals("")) {
            str = "请输入投稿内容";
            isTrue = false;
        }
        if (titleView.getText().toString().trim().equals("")) {
            str = "请输入投稿标题";
            isTrue = false;
        }
        if (phoneView.getText().toString().trim().equals("")) {
            str = "请输入联系方式";
            isTrue = false;
        }
        if (nameView.getText().toString().trim().equals("")) {
            str = "请输入显示作者";
            isTrue = false;
        }
        if (!isTrue) {
            tv.setText(str);
            t.show();
        }

        return isTrue;
    }

    /**
     * Request body shared by both runnables; postCardRun sends it, and on success it is replaced
     * by the integral request before mIntegralSaveRun reads it.
     */
    private String json = "";

    /**
     * True while a submit request is in flight; both callbacks of postCardRun reset it.
     */
    private boolean isPostCard;

    // 投稿成功的任务
    private Runnable postCardRun = new Runnable() {
        // Posts the json body to the add-vote-item endpoint, with the user's token appended to the
        // path.
        public void run() {
            OkHttpClientService.postJson("http://app.service.example/am-v30/api/AddVoteItem_v2/" + MethodUtil.user.getToken(), json,
                    new ResultCallback<ResponseObject<CardDetailEntity>>() {
                        @Override
                        public void onError(Request request, Exception e) {
                            tv.setText("网络不稳定，投稿失败！");
                            // On network failure the flag is reset and the loading dialog is
                            // closed, so the user can submit again.
                            isPostCard = false;
                            t.show();
                            dlg.dismiss();
                        }

                        @Override
                        public void onResponse(ResponseObject<CardDetailEntity> response) {
                            isPostCard = false;
                            dlg.dismiss();
                            // Success needs a non-null response whose isSuccess is true; the
                            // server's own message is then shown.
                            if (response.getResponse() != null && response.getResponse().isSuccess()) {
                                tv.setText(response.getResponse().getMessage());
                                t.show();
                                // A submitted draft is removed from the local database by building
                                // a DraftEntity that carries only its id.
                                if(draftId != 0){
                                    List<DraftEntity> drafts = new ArrayList<>();
                                    DraftEntity draft  = new DraftEntity();
                                    draft.setId(draftId);
                                    drafts.add(draft);

                                    db.deleteDrafts(drafts);
                                }

                                // When the server reports that points were granted, json is
                                // overwritten with the integral request first, because
                                // mIntegralSaveRun reads that field; the request is sent only
                                // while MethodUtil.experience is true.
                                if(response.getResponse().getIfAddIntegral() != null && "true".equals( response.getResponse().getIfAddIntegral())){
                                    json = "{\"request\":{\"integral\" : \"20\"}}";
                                    if (MethodUtil.experience) {
                                        mIntegralSaveRun.run();
                                    }
                                }

                                // The caller receives RESULT_OK and the screen closes right after
                                // a successful submit.
                                setResult(Activity.RESULT_OK);
                                ((Activity) mContext).finish();
                            } else {
                                tv.setText("投稿失败！");
                            }

                            t.show();
                        }

                    });
        }
    };

    /**
     * Reports the points earned to the integral endpoint, with the token and a fixed path suffix,
     * using the body prepared in postCardRun; errors are ignored.
     */
    private Runnable mIntegralSaveRun = new Runnable() {
        public void run() {
            OkHttpClientService.postJson("http://app.service.example/am-v30/api/IntegralSave/" + MethodUtil.user.getToken() + "/4", json,
                    new ResultCallback<ResponseObject<SigninStatus>>() {
                        @Override
                        public void onError(Request request, Exception e) {
                        }

                        @Override
                        public void onResponse(ResponseObject<SigninStatus> response) {
                            // Any missing level of the response ends the callback with no toast
                            // and no state change.
                            if (response == null || response.getResponse() == null || response.getResponse().getResult() == null) {
                                return;
                            }

                            SigninStatus results = response.getResponse().getResult();
                            if (results.getAddIntegral() > 0) {
                                tv.setText("EXP +" + results.getAddIntegral());
                                String str = tv.getText().toString();
                                SpannableStringBuilder ssb = SpannableStringBuilder.valueOf(str);
                                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.orange));
                                // Colours the first three characters, the "EXP" prefix, orange;
                                // for a gain of 20 the toast reads EXP +20.
                                ssb.setSpan(colorSpan, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                tv.setText(ssb);
                                t.show();

                                // The upgrade screen opens only when a previous status exists, the
                                // new total is higher and the member level code differs from the
                                // stored one.
                                if (null != MethodUtil.user.getSigninStatus() && results.getTotalIntegral() > MethodUtil.user.getSigninStatus().getTotalIntegral() &&
                                        !results.getMemberLevel().getCode().equals(MethodUtil.user.getSigninStatus().getMemberLevel().getCode())) {
                                    Intent intent = new Intent(mContext, UpgradeDialog.class);
                                    intent.putExtra("lv", results.getMemberLevel().getName());
                                    intent.putExtra("code", results.getMemberLevel().getCode());
                                    startActivity(intent);
                                }

                                // The returned status replaces the user's stored one, so later
                                // comparisons start from it.
                                MethodUtil.user.setSigninStatus(results);

                            }

                        }

                    });
        }
    };

    private AlertDialog dlg;
    private PopupWindow popWindow;

    /**
     * Inserts a new draft row of type 3; sys_time stores the current milliseconds as text so
     * savePicDB can find the row again.
     */
    private void saveCardDB(){
        ContentValues cv = new ContentValues();

        sysTime = System.currentTimeMillis();
        if(titleView != null&&titleView.getText()!=null){
            cv.put("title", titleView.getText().toString());
        }
        if(contextView != null&&contextView.getText() != null){
            cv.put("content", contextView.getText().toString());
        }
        if(MethodUtil.user != null){
            cv.put("user_id", MethodUtil.user.getId());
        }
        cv.put("sys_time",""+sysTime);
        cv.put("type",3);
        cv.put("vote_id",id );

        SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        cv.put("time",str);


        List<ContentValues> cvs = new ArrayList<>();
        cvs.add(cv);
        // Inserted through DBManager.add, which takes a list of rows and a table name.
        db.add(cvs, "draft_detail");
    }

    private long sysTime;

    private void savePicDB(){

        // Looks the new draft up by the sysTime string written in saveCardDB, so saveCardDB must
        // run first; its id becomes draft_id on every picture row.
        DraftEntity draft = db.queryCardId(""+sysTime);

        List<ContentValues> cvs = new ArrayList<>();
        for(int i =0;i < Bimp.tempSelectBitmap.size();i++){
            ContentValues cv = new ContentValues();
            cv.put("pic_adr", Bimp.tempSelectBitmap.get(i).imagePath);
            cv.put("draft_id",draft.getId());

            cvs.add(cv);
        }

        db.add(cvs, "pic_adr");
    }

    /**
     * Updates the reopened draft's title, content, user and time by draftId; sys_time, type and
     * vote_id are left as they are.
     */
    private void updateCardDB(){

        ContentValues cv = new ContentValues();

        cv.put("title", titleView.getText().toString());
        cv.put("content", contextView.getText().toString());
        cv.put("user_id", MethodUtil.user.getId());

        SimpleDateFormat   formatter   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        String str = formatter.format(curDate);
        cv.put("time",str);

        db.updateDrafts(cv,""+draftId);

    }

    /**
     * Inserts one row for each current picture under draftId, then deletes the rows loaded at
     * onCreate by their ids, so only the new set remains linked to the draft.
     */
    private void updatePic(){

        List<ContentValues> cvs = new ArrayList<>();
        List<ImageItem> data = new ArrayList<>();
        for(int i =0;i < Bimp.tempSelectBitmap.size();i++){

            ContentValues cv = new ContentValues();
            cv.put("pic_adr", Bimp.tempSelectBitmap.get(i).imagePath);
            cv.put("draft_id",draftId);

            cvs.add(cv);

        }

        db.add(cvs, "pic_adr");
        for(int i =0;i < draftPicEntities.size();i++){
            db.deleteDraftPics(""+draftPicEntities.get(i).getId());
        }

    }

    /**
     * Converts each chosen picture path to Base64 through MethodUtil.imgToBase64 and joins them as
     * image fields; for two pictures A and B the result is "image":"A","image":"B", and no picture
     * gives an empty string.
     */
    private String jsonImagesString() {
        String[] images = new String[Bimp.tempSelectBitmap.size()];
        for (int i = 0; i < images.length; i++) {
            images[i] = MethodUtil.imgToBase64(Bimp.tempSelectBitmap.get(i).imagePath, null, null, mContext);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < images.length; i++) {
            sb.append("\"image\":\"" + images[i] + "\"");
            if (i != images.length - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page start and session resume are reported to both analytics SDKs.
        MobclickAgent.onPageStart(mPageName); //统计页面
        MobclickAgent.onResume(this);          //统计时长
        TCAgent.onPageStart(this, mPageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the page and session tracking started in onResume.
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
        TCAgent.onPageEnd(this, mPageName);
    }

    /**
     * Called by InputMethodRelativeLayout when the keyboard is shown or hidden; once it is hidden,
     * the hint returns only while Bimp.bmp is empty.
     */
    @Override
    public void onSizeChange(boolean shown) {
        if(shown){
            hintImg.setVisibility(View.GONE);
        }else{
            if (Bimp.bmp.size() == 0) {
                hintImg.setVisibility(View.VISIBLE);
            }else{
                hintImg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adapter for the picture grid; it reads Bimp.tempSelectBitmap directly and keeps no list of
     * its own.
     */
    @SuppressLint("HandlerLeak")
    public class GridAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private int selectedPosition = -1;
        private boolean shape;

        public GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        public void update() {
            loading();
        }

        /**
         * One cell more than the picture count, because the last cell is the add-picture tile;
         * having pictures also hides the image hint.
         */
        public int getCount() {
            if (Bimp.tempSelectBitmap.size()>0){
                hintImg.setVisibility(View.GONE);
            }

            return (Bimp.tempSelectBitmap.size() + 1);

        }

        public Object getItem(int arg0) {

            return null;
        }

        public long getItemId(int arg0) {

            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * GridView Item设置
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.item_published_grida,
                        parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView
                        .findViewById(R.id.item_grida_image);
                holder.imgDelete = (ImageView) convertView.findViewById(R.id.pic_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.image.setVisibility(View.VISIBLE);
            // The cell at index size is the add tile; with one picture the count is 2, and cell 1
            // is hidden, which keeps the limit at one picture.
            if (position == Bimp.tempSelectBitmap.size()) {
                holder.imgDelete.setVisibility(View.GONE);
                holder.image.setImageBitmap(BitmapFactory.decodeResource(
                        getResources(), R.drawable.icon_addpic_unfocused));
                holder.image.setScaleType(ScaleType.CENTER_INSIDE);
                if (Bimp.tempSelectBitmap.size() == 1) {
                    holder.image.setVisibility(View.GONE);
                }
            } else {

                holder.image.setScaleType(ScaleType.CENTER_CROP);
                holder.image.setImageBitmap(Bimp.tempSelectBitmap.get(position)
                        .getBitmap());
                holder.imgDelete.setVisibility(View.VISIBLE);
            }

            // A fresh listener is set on every bind, so position always matches the cell being
            // shown.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting updates Bimp.max, Bimp.drr and Bimp.tempSelectBitmap at the same
                    // position, restores the hint when no picture is left and redraws the grid.
                    Bimp.max -= 1;
                    Bimp.drr.remove(position);
                    Bimp.tempSelectBitmap.remove(position);
                    if(Bimp.tempSelectBitmap.size() == 0){
                        hintImg.setVisibility(View.VISIBLE);
                    }
                    notifyDataSetChanged();
                }
            });

            return convertView;
        }


        public class ViewHolder {
            public TextView hintText;
            public ImageView image;
            public ImageView imgDelete;
        }

        /**
         * Bound to the main thread because the adapter is created there; every message 1 redraws
         * the grid through the activity's adapter field.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        adapter.notifyDataSetChanged();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        /**
         * A background thread raises Bimp.max one step at a time until it equals the picture
         * count, posting a redraw after each step and once at the end. Starting from max 0 with
         * one picture, it posts twice and stops at max 1.
         */
        public void loading() {
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        if (Bimp.max == Bimp.tempSelectBitmap.size()) {
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                            break;
                        } else {
                            Bimp.max += 1;
                            Message message = new Message();
                            message.what = 1;
                            handler.sendMessage(message);
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * Only the first event of a back key press is handled, so holding the key does not open the
     * popup again; the event is still passed to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if(!isShowPop){
                // The emptiness check here counts Bimp.drr, whereas the back button counts
                // Bimp.tempSelectBitmap.
                if(titleView.getText().toString().trim().equals("") && contextView.getText().toString().trim().equals("") && Bimp.drr.size() <= 0){
                    onBackPressed();
                }else{
                    maskLayout.setVisibility(View.VISIBLE);
                    initPopwindow();
                    isShowPop = true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True while the save-draft popup is shown; set after it opens and cleared by its dismiss
     * listener.
     */
    private boolean isShowPop;

    /**
     * Builds a new popup each time it is shown, spanning the screen width at the pop_height
     * dimension and anchored to the bottom centre; its three buttons route to onClick.
     */
    private void initPopwindow(){
        View view = getLayoutInflater().inflate(R.layout.pop_save_draft,null);

        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.no_save).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        int width = getResources().getDisplayMetrics().widthPixels;
        popWindow = new PopupWindow(view, width, (int) getResources().getDimension(R.dimen.pop_height));
        popWindow.setAnimationStyle(R.style.animPop);
        popWindow.setFocusable(true);
        // A background drawable is set together with focusable and outside-touchable, which lets a
        // touch outside the popup dismiss it.
        ColorDrawable dw = new ColorDrawable(0xffffff);
        popWindow.setBackgroundDrawable(dw);
        popWindow.setOutsideTouchable(true);
        popWindow.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        // Every way of closing the popup, whether a button or an outside touch, goes through here
        // and resets isShowPop and the mask.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isShowPop = false;
                maskLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Reports whether a reopened draft differs from what onCreate loaded: a changed body or title,
     * a different number of pictures, or a path that differs at the same index.
     */
    private boolean isUpdate(){
        boolean isTrue = false;
        if(!cardContent.equals(contextView.getText().toString())){
            isTrue = true;
        }
        if(!cardTitle.equals(titleView.getText().toString())){
            isTrue = true;
        }

        // Paths are compared in order with Bimp.drr, so the same pictures in a different order
        // count as changed.
        if(draftPicEntities.size() == Bimp.drr.size()){
            for(int i = 0; i < draftPicEntities.size();i++){
                if(!draftPicEntities.get(i).getAdr().equals(Bimp.drr.get(i))){
                    return true;
                }
            }
        }else {
            return true;
        }
        return isTrue;
    }

    /**
     * Only a successful return from the picker, request code 2, redraws the grid; a cancelled pick
     * changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case 2:
                        adapter.notifyDataSetChanged();
                        break;
                }
                break;
            default:
                break;
        }
    }


    /**
     * Shows a loading dialog with an animated image and a submitting message; the later
     * setCancelable(false) overrides the earlier true, so back cannot close it.
     */
    private AlertDialog creatDialog(Context mContext) {
        AlertDialog dlg = new AlertDialog.Builder(mContext, R.style.loadingdialog).create();
        dlg.show();
        dlg.setCancelable(true);
        View view = LayoutInflater.from(mContext).inflate(R.layout.loading_dialog, null);
        ImageView loading = (ImageView) view.findViewById(R.id.loading_img);
        TextView text = (TextView) view.findViewById(R.id.loading_text);
        text.setText("正在投稿...");
        loading.setImageResource(R.drawable.rf_anim);
        dlg.setCancelable(false);
        final AnimationDrawable ad = (AnimationDrawable) loading.getDrawable();
        ad.start();
        dlg.setContentView(view);
        // Closing the dialog after either callback stops the animation and hides the mask shown at
        // submit.
        dlg.setOnDismissListener(new AlertDialog.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                ad.stop();
                maskLayout.setVisibility(View.GONE);
            }
        });
        return dlg;
    }

    /**
     * Delayed exit used after saving a draft: message 1, sent one second later, calls
     * onBackPressed.
     */
    private Handler handler1 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    onBackPressed();
                    break;
            }
        }
    };

}
