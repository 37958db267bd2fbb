/*
 * Data holders for a category and its subcategories, with checks that accept only a fixed set of
 * type strings or an absent type.
 */
package com.cyvolio.xunleitv.http.test;

import java.util.ArrayList;
import java.util.List;

public class CategoryInfo {
	public String title;
	public String iconUrl;
	public String queryUrl;
	public List<SubCategoryInfo> subCategoryInfoList = new ArrayList<SubCategoryInfo>();

	static public class SubCategoryInfo {
		public String title;
		public String iconUrl;
		public String queryUrl;
		public String topType;
		public String topParam;
		public String specialType;
		public String specialParam;

		/**
		 * A null or empty topType counts as valid. Otherwise only exact, case-sensitive matches
		 * pass, so "topic" is valid and "Topic" is not.
		 */
		public boolean isTopTypeValid() {
			if ( (topType == null) ||
					(topType != null && topType.equals("")) ||
					(topType != null && topType.equals("topic")) ||
					(topType != null && topType.equals("evaluate")) ) {
				return true;
			}

			return false;
		}

		/**
		 * As with topType, a null or empty value is valid, and any string outside the listed
		 * values makes the subcategory invalid.
		 */
		public boolean isSpecialTypeValid() {
			if ( (specialType == null) ||
					(specialType != null && specialType.equals("")) ||
					(specialType != null && specialType.equals("muzhiwanGpk")) ||
					(specialType != null && specialType.equals("support")) ||
					(specialType != null && specialType.equals("common")) ||
					(specialType != null && specialType.equals("ttpod")) ||
					(specialType != null && specialType.equals("video")) ||
					(specialType != null && specialType.equals("read")) ) {
				return true;
			}

			return false;
		}
	}
}
