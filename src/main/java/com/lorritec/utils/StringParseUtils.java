/*
 * Splits a path on "/" into its non-empty parts, so "/aa/bb/cc/dd.mp4" gives aa, bb, cc and
 * dd.mp4.
 */
package com.lorritec.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

//  /aa/bb/cc/dd.mp4;
public class StringParseUtils {
	public static  List<String> paserString(String str){
		List<String> list = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(str,"/");
		while(st.hasMoreTokens()){
			list.add(st.nextToken());
		}
		return list;
	}
	
}
