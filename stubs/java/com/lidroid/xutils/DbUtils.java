package com.lidroid.xutils;

/** Stand-in for xUtils 2's DbUtils (the library is not served): the app only declares a field of it. */
public class DbUtils {
}
