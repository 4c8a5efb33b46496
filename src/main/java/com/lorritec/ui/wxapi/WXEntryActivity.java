/*
 * Reuses the Umeng social library's WX callback activity unchanged.
 */
package com.lorritec.ui.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{

}
