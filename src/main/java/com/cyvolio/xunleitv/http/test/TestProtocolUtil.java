/*
 * Supplies lists for the local test path in QueryClassify; both methods return new, empty lists.
 */
package com.cyvolio.xunleitv.http.test;

import java.util.ArrayList;
import java.util.List;

public class TestProtocolUtil {
	public static List<String> makeAppInfoList() {
		List<String> appInfoList = new ArrayList<String>();

		return appInfoList;
	}

	public static List<CategoryInfo> makeCategoryInfoList() {
		List<CategoryInfo> categoryInfoList = new ArrayList<CategoryInfo>();

		return categoryInfoList;
	}
}
