/*
 * Holds the server base address, plus a list address that adds a json query prefix.
 */
package com.lorritec.common;

public class Url {
	public static String URL_HEAD="http://api-host.example:8081";            //服务器
	public static String LIST = URL_HEAD+"?json=";
	
}
