/*
 * Builds a search GET request whose endpoint and parameters depend on the chosen medium.
 * FOR_FACEBOOK targets the searches endpoint with query, page and limit. The default, FOR_TWITTER,
 * goes through the Twitter service endpoint with q, count, optional channels and an optional
 * max_id. Paging values use negative sentinels that the getters clamp before use.
 */
package com.renmelia.cotweet.api.requests;

import com.renmelia.cotweet.api.Context;
import com.renmelia.cotweet.api.EngineListener;

import java.util.HashMap;
import java.util.Map;

public class SearchRequest extends Request {

    public SearchRequest(EngineListener listener) {
        super(listener);
    }

    public SearchRequest(EngineListener listener, Context context) {
        super(listener, context);
    }

    public static final int NO_PAGE = -1;
    public static final long NO_MAXID = -1;
    private String searchText = null;

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    private int page = NO_PAGE;

    public int getPage() {
        // Values below 1, including NO_PAGE, read as 1, so a page number is always sent for
        // FOR_FACEBOOK.
        return page >= 1 ? page : 1;
    }

    private long maxID = NO_MAXID;

    public void setMaxID(long maxID) {
        this.maxID = maxID;
    }

    public long getMaxID() {
        // Negative values such as NO_MAXID read as 0, which the parameter builder treats as "no
        // max_id".
        return maxID >= 0 ? maxID : 0;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * DEFAULT_SEARCH_LIMIT is a compile-time constant, so it can be used here even though it is
     * declared further down.
     */
    private int limit = DEFAULT_SEARCH_LIMIT;

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    private int twitter_limit = DEFAULT_TWITTER_SEARCH_LIMIT;

    public int getTwitterLimit() {
        return twitter_limit;
    }

    public void setTwitterLimit(int limit) {
        this.twitter_limit = limit;
    }
    
    private String channels = null;
    
    public String getChannels() {
        return channels;
    }
    
    public void setChannels(String channels) {
        this.channels = channels;
    }

    public static final int DEFAULT_SEARCH_LIMIT = 20;
    public static final int DEFAULT_TWITTER_SEARCH_LIMIT = 10;

    public static final int FOR_TWITTER = 0;
    public static final int FOR_FACEBOOK = 1;

    private int medium = FOR_TWITTER;

    public int getMedium() {
        return medium;
    }

    public void setMedium(int medium) {
        // Any value other than the two known media is ignored, and the previous medium is kept.
        if (medium == FOR_TWITTER || medium == FOR_FACEBOOK) {
            this.medium = medium;
        }
    }

    public String getPath() {
        return getMedium() == FOR_FACEBOOK ? "api/1/searches/execute.json"
                : "api/1/services/twitter.json";
    }

    protected Map<String, String> getGetParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        if (getMedium() == FOR_FACEBOOK) {
            parameters.put("query", getSearchText());
            // getPage() is clamped to at least 1, so this test always passes and a default request
            // sends "page=1".
            if (getPage() > 0) {
                parameters.put("page", Integer.toString(getPage()));
            }
            // A limit of 0 or below leaves out "limit".
            if (getLimit() > 0) {
                parameters.put("limit", Integer.toString(getLimit()));
            }
        } else {
            parameters.put("endpoint", "search");
            if (this.channels != null) {
                parameters.put("channels", this.getChannels());
            }
            parameters.put("q", getSearchText());
            // The count is always sent, using the Twitter limit rather than the generic limit: 10
            // unless changed.
            parameters.put("count", Integer.toString(getTwitterLimit()));
            // With maxID left at NO_MAXID, getMaxID() is 0 and "max_id" is omitted, while maxID
            // 500 sends "max_id=500".
            if (getMaxID() > 0) {
                parameters.put("max_id", Long.toString(getMaxID()));
            }
        }

        return parameters;
    }
}
