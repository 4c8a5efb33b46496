/*
 * Reads the device's own phone number and mobile provider name from a TelephonyManager fetched
 * once in the constructor. Both getters query the manager on each call and can return null.
 * getProvidersName also stores the subscriber ID in IMSI.
 */
package com.lorritec.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimCardInfo {
	
    private TelephonyManager telephonyManager;
    private String IMSI;
    
    public SimCardInfo(Context context) {
    	telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public String getNativePhoneNumber(){
    	 String NativePhoneNumber;  
         // If "+86" appears anywhere, the first three characters are dropped, e.g.
         // "+8613800000000" becomes "13800000000". Null comes back when the SIM gives no number.
         if(telephonyManager.getLine1Number() != null && telephonyManager.getLine1Number().contains("+86")){
        	 NativePhoneNumber = telephonyManager.getLine1Number().substring(3);
          }else{
           NativePhoneNumber=telephonyManager.getLine1Number();  
          }    
         return NativePhoneNumber;
    }
    
    public String getProvidersName(){
    	String ProvidersName = null;  
         IMSI=telephonyManager.getSubscriberId();
         if(IMSI == null){
                 return ProvidersName;
         }
         // Matches on the first five digits of the subscriber ID; any other prefix leaves the name
         // null.
         if(IMSI.startsWith("46000") || IMSI.startsWith("46002")){  
                 ProvidersName="中国移动";  
         }else if(IMSI.startsWith("46001")){  
                 ProvidersName="中国联通";  
         }else if(IMSI.startsWith("46003")){  
                 ProvidersName="中国电信";  
         }
         return ProvidersName;
    }
}
