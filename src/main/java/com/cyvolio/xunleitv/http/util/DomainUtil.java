/*
 * Holds fixed base addresses for the main, search and statistics servers as constants and returns
 * them through static getters; nothing changes them.
 */
package com.cyvolio.xunleitv.http.util;

public class DomainUtil {
	
	private static final String MAIN_DOMAIN = "http://main.example";
	private static final String SEARCH_DOMAIN = "http://search.example";
	private static final String STAT_DOMAIN = "http://stat.example:9001";
	
	public static String getMainDomain() {
		return MAIN_DOMAIN;
	}
	
	public static String getSearchDomain() {
		return SEARCH_DOMAIN;
	}
	
	public static String getStatDomain() {
		return STAT_DOMAIN;
	}
}
