package com.ixdelin.mobile.module.common.models;

import java.util.List;

/**
 * A page of server results: the total count of matches and the results of this page.
 */
public class MaxResponse<T> {

    /**
     * The total of all matches, so it can be larger than results.size().
     */
    private int count;
    private List<T> results;

    public int getCount() {
        return count;
    }

    public List<T> getResults() {
        return results;
    }

    @Override
    public String toString() {
        return "MaxResponse{count=" + count + ", results=" + results + "}";
    }
}
