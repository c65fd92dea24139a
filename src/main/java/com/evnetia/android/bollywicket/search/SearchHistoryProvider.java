/*
 * Recent-search suggestions provider that, through the platform base class, records the query text
 * of past searches under the authority below.
 */
package com.evnetia.android.bollywicket.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {
	public final static String AUTHORITY = "com.evnetia.epg.bulk.search.SearchHistoryProvider";
	public final static int MODE = DATABASE_MODE_QUERIES;

	public SearchHistoryProvider() {
		setupSuggestions(AUTHORITY, MODE);
	}
}
