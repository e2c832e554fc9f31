/*
 * Holds the app id used to create both the Tencent and QQAuth instances.
 */
package com.rendavan.third.qq;

public class QQConstants {
           public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
}
