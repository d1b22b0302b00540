// Stand-in for the Baidu map SDK's SuggestionSearch: offers the places of the stand-in's PlaceList in
// the city asked whose name holds the keyword, answering on the main thread as the SDK does.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceList;
import com.baidu.mapapi.search.core.PlaceList.Place;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;

public class SuggestionSearch {
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;
    private boolean destroyed;

    public static SuggestionSearch newInstance() {
        return new SuggestionSearch();
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) {
        this.listener = listener;
    }

    /** The SDK needs both a keyword and a city; without them nothing is asked and false comes back. */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        if (destroyed || option.keyword == null || option.keyword.isEmpty() || option.city == null) return false;
        final SuggestionResult result = new SuggestionResult();
        ArrayList<SuggestionResult.SuggestionInfo> list = new ArrayList<>();
        for (Place p : PlaceList.PLACES) {
            if (PlaceList.inCity(p, option.city) && p.name.contains(option.keyword)) {
                SuggestionResult.SuggestionInfo info = new SuggestionResult.SuggestionInfo();
                info.key = p.name;
                info.city = p.city;
                info.district = p.district;
                list.add(info);
            }
        }
        if (list.isEmpty()) result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        else result.suggestions = list;
        main.post(new Runnable() {
            public void run() {
                if (!destroyed && listener != null) listener.onGetSuggestionResult(result);
            }
        });
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
