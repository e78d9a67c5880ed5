/*
 * Lists user suggestions and lets them be filtered by phone. The list always shows what
 * SuggestionManager holds locally, sorted by id descending. On start it shows the local data at
 * once, then requests newer entries from the server in pages of 30, passing the highest known id.
 * It reloads the local list when paging ends or fails. Typing in the search box replaces the shown
 * list with the result of a background phone search and cancels a search that is still running.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.NoteListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.Suggestion;
import com.taltalia.everyday.manage.jiaheng.api.SuggestionManager;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SuggestionActivity extends CommonActionBarActivity {
    /**
     * Shared by the adapter, the paging callbacks and the search task; each of them replaces the
     * whole list and then notifies the adapter.
     */
    private ArrayList<Suggestion> items;
    private ItemAdapter adapter;
    private EditText searchEdit;

    /**
     * Returns 0 for a null or empty list, which then serves as the starting id when nothing is
     * stored yet; for example, ids 7, 12 and 3 give 12.
     */
    private int maxItemId(ArrayList<Suggestion> items) {
        int max = 0;

        if (items != null) {
            for (Suggestion item : items) {
                if (item.getId() > max) {
                    max = item.getId();
                }
            }
        }

        return max;
    }

    private ArrayList<Suggestion> loadItems(Context context) {
        // Collections.sort throws on a null list, so this relies on loadSuggestions returning a
        // list, possibly an empty one.
        ArrayList<Suggestion> items = SuggestionManager.getInstance().loadSuggestions(context);

        // 按编号降序排列
        Collections.sort(items, new Comparator<Suggestion>() {
            @Override
            public int compare(Suggestion lhs, Suggestion rhs) {
                return (rhs.getId() - lhs.getId());
            }
        });

        return items;
    }

    /**
     * 从 maxId 开始异步分页加载最新的数据，加载结束后用本地数据
     * 更新界面
     */
    private void loadItemsPage(int maxId, final Context context) {
        SuggestionManager.getInstance().listSuggestions(maxId, 30, this,
                new NoteListCallback() {
                    @Override
                    public void onError(ResponseStatus status) {

                        // 加载本地的数据刷新界面
                        items = loadItems(context);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onSuccess(ArrayList<Suggestion> result) {
                        // A full page of 30 means more may follow, so the next request passes that
                        // page's highest id; for example, a full page topped by id 130 requests
                        // again with 130, while a page of 12 ends paging.
                        if (result.size() >= 30) {
                            // 继续加载更多
                            int maxId = maxItemId(result);

                            loadItemsPage(maxId, context);
                        } else {

                            items = loadItems(context);
                            adapter.notifyDataSetChanged();
                        }
                    }});
    }

    /**
     * The local list is shown first so the screen is not empty while paging runs.
     */
    private void initList() {
        Context context = getBaseContext();

        items = loadItems(context);

        ListView list = (ListView) findViewById(R.id.suggestion_items_list);
        if (list != null) {
            // The adapter must be attached before loadItemsPage runs, because its callbacks call
            // notifyDataSetChanged on it.
            adapter = new ItemAdapter();
            list.setAdapter(adapter);
        }

        int lastId = maxItemId(items);
        loadItemsPage(lastId, context);
    }

    private void initSearch() {
        View cancelButton = findViewById(R.id.search_bar_cancel_area);

        searchEdit = (EditText) findViewById(R.id.search_bar_edit_text);
        if (searchEdit != null) {
            // Clearing the text before the watcher is attached keeps this clear from starting a
            // search; the cancel area later clears with the watcher attached, which runs a search
            // with empty keywords.
            searchEdit.getText().clear();
            searchEdit.addTextChangedListener(new SearchWatcher());
        }

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchEdit != null) {
                        searchEdit.getText().clear();
                    }
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each finger-down, if an EditText has focus and the touch lands outside its on-screen
        // bounds, focus is dropped and the keyboard is hidden; the event is still passed on so the
        // touched view handles it as usual.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();

                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);
        setTitle(R.string.main_suggestion_text);

        initSearch();
        initList();
    }

    /**
     * Reads the activity's items field on every call, so replacing items and calling
     * notifyDataSetChanged is enough to change what is shown.
     */
    private class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return (items == null? 0 : items.size());
        }

        @Override
        public Object getItem(int position) {
            return (items == null? null : items.get(position));
        }

        @Override
        public long getItemId(int position) {
            return (items == null? 0 : items.get(position).getId());
        }

        private void bindItem(int position, View convertView) {
            Suggestion item = (Suggestion) getItem(position);
            TextView text;

            // A recycled convertView still holds another row's values, so every field is set again
            // on each bind.
            text = (TextView) convertView.findViewById(R.id.suggestion_item_nickname);
            text.setText(item.getNickname());
            text = (TextView) convertView.findViewById(R.id.suggestion_item_phone);
            text.setText(item.getPhone());
            text = (TextView) convertView.findViewById(R.id.suggestion_item_contents);
            text.setText(item.getContent());
            text.setMovementMethod(ScrollingMovementMethod.getInstance());
            text.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Overflow is estimated as line height times line count exceeding the view
                    // height; for example, 8 lines of 40px in a 240px view gives 320 > 240.
                    int lineCount = ((TextView) v).getLineCount();

                    boolean suggestionOverflow = false;

                    if (((TextView) v).getLineHeight() * lineCount > v.getHeight()) {
                        suggestionOverflow = true;
                    }

                    // 内容超出时滑动交给文本自身滚动，不让列表拦截
                    if (event.getAction() == MotionEvent.ACTION_MOVE && suggestionOverflow) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }

                    // Returning false lets the TextView handle the touch itself, so its scrolling
                    // movement method still works.
                    return false;
                }
            });
            text = (TextView) convertView.findViewById(R.id.suggestion_item_date);
            text.setText(AppUtils.formatDate(item.getTimestamp()));
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(SuggestionActivity.this, R.layout.suggestion_item, null);
            }

            bindItem(pos, convertView);

            return convertView;
        }

    }
    private class SearchWatcher implements TextWatcher {
        /**
         * Holds the latest task so that the next edit can cancel it.
         */
        SearchTask searchTask;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String keywords = searchEdit.getText().toString();

            // 已经有一个任务在执行，就取消掉
            if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
               // cancel(true) may interrupt the worker thread; a cancelled task does not get
               // onPostExecute, so its results never replace the list.
               searchTask.cancel(true); 
            }

            // 新建一个
            searchTask = new SearchTask();
            searchTask.execute(keywords);
        }

    }

    private class SearchTask extends AsyncTask<String, Void, ArrayList<Suggestion>> {
        private ArrayList<Suggestion> results;

        /**
         * Runs on the background thread; the first parameter is used as the phone to match.
         */
        protected ArrayList<Suggestion> search(String... params) {
            String phone = params[0];

            results = new ArrayList<Suggestion>();
            results = SuggestionManager.getInstance()
                .searchSuggestionsByPhone(phone, getBaseContext());

            return results;
        }

        /**
         * Runs on the main thread, so items and the adapter may be changed here; results are
         * sorted by id descending to match loadItems.
         */
        protected void onSearchResult(ArrayList<Suggestion> result) {
            super.onPostExecute(result);
            Collections.sort(result, new Comparator<Suggestion>() {
                @Override
                public int compare(Suggestion lhs, Suggestion rhs) {
                    return (rhs.getId() - lhs.getId());
                }
            });
            items = result;
            adapter.notifyDataSetChanged();
        }

        @Override
        protected ArrayList<Suggestion> doInBackground(String... params) {
            // Both overrides only forward, to search and to onSearchResult.
            return search(params);
        }

        @Override
        protected void onPostExecute(ArrayList<Suggestion> result) {
            onSearchResult(result);
        }

    }

}
