/*
 * Delivers a list of Suggestion objects, or a ResponseStatus on failure.
 */
package com.taltalia.everyday.manage.jiaheng.api;

import java.util.ArrayList;

public interface NoteListCallback {
    void onSuccess(ArrayList<Suggestion> list);

    void onError(ResponseStatus status);
}
