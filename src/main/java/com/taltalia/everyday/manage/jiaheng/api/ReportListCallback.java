/*
 * Delivers a list of Announcement objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface ReportListCallback {
    void onSuccess(ArrayList<Announcement> list);

    void onError(ResponseStatus status);
}
