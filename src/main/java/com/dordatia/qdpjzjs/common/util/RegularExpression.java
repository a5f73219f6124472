/*
 * Static validators built on precompiled patterns: an 11-digit mobile number starting with 1, a
 * simple email shape, and extraction of img src values from HTML. Null input yields false or an
 * empty list instead of an exception.
 */
package com.dordatia.qdpjzjs.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则校验
 */
public class RegularExpression {

	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
	/**
	 * Three alternatives: a double-quoted, single-quoted or bare value; exactly one of the groups
	 * matches per tag.
	 */
	private static final Pattern IMG_SRC = Pattern.compile(
			"<img\\b[^>]*?\\ssrc\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
			Pattern.CASE_INSENSITIVE);

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}

	/**
	 * 邮箱格式
	 */
	public static boolean checkEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * 按顺序取出html中所有img标签的src，没有时返回空列表
	 */
	public static List<String> getImgSrc(String html) {
		List<String> srcs = new ArrayList<String>();
		if (html == null) {
			return srcs;
		}
		Matcher m = IMG_SRC.matcher(html);
		while (m.find()) {
			// Example: <img src='a.png'> fills group 2, giving "a.png".
			String src = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
			srcs.add(src);
		}
		return srcs;
	}
}
