package com.rendavan.activity.personal;

import android.app.Activity;

/**
 * ================================================
 * 关于我的
 * 
 * ================================================
 */

public class AboutMyActivity extends Activity{
}
