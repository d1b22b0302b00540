// Stand-in for the Baidu map SDK's SuggestionResult: the places offered for a keyword.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class SuggestionResult extends SearchResult {
    public static class SuggestionInfo {
        public String key;
        public String city;
        public String district;
    }

    List<SuggestionInfo> suggestions;

    /** The places offered, or null when none matched (error is then RESULT_NOT_FOUND). */
    public List<SuggestionInfo> getAllSuggestions() {
        return suggestions;
    }
}
