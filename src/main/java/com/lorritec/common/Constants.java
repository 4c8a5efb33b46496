/*
 * Holds one shared string constant, exposed as the public DESCRIPTOR field.
 */
package com.lorritec.common;

public class Constants {
	public static final String DESCRIPTOR = "com.umeng.share";
}
