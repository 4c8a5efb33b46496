/*
 * Keeps one progress dialog in a static field. showProgressDialog builds and shows a new dialog
 * only for a non-null context, using a default loading text when message is null.
 * hideProgressDialog dismisses it and clears the field. Show and hide must pair up, because a
 * second show overwrites the field.
 */
package com.lorritec.utils;

import android.content.Context;

import com.lorritec.widget.CustomProgressDialog;

/** 弹出框helper类 **/
public class DialogHelper {
    
    private static CustomProgressDialog progressDialog;
    /**
     * 显示ProgressDialog
     * @param context
     * @param message
     */
    public static void showProgressDialog(Context context, String message) {
        if(context!=null){
            progressDialog=CustomProgressDialog.createDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);// 触摸屏幕时是否取消显示
            if(message==null){
                progressDialog.setMessage("加载中,请稍候...");
            }else{
            progressDialog.setMessage(message);
            }
            progressDialog.show();
        }
    }
    
    /**
     * 隐藏ProgressDialog
     */
    public static void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog=null;
        }
    }
}
