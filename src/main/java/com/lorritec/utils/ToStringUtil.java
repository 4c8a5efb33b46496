/*
 * Converts full-width characters to half-width: the ideographic space becomes a plain space, and
 * U+FF01 to U+FF5E shift down by 0xFEE0.
 */
package com.lorritec.utils;

public class ToStringUtil {
	/** 全角字符转半角，使TextView排版整齐 **/
	public static String StringFilter(String str) {
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
				// For example, full-width 'Ａ' (0xFF21) minus 0xFEE0 gives 0x41, a plain 'A'.
				c[i] = (char) (c[i] - 0xFEE0);
			}
		}
		return new String(c);
	}
}
