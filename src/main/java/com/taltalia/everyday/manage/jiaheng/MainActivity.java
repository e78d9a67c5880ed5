/*
 * Shows the locally stored members, filtered by the search text, and keeps that list current.
 * Every resume redraws from local storage, then fetches card types and then pages of members from
 * the server, redrawing after each page. Taps on the entry views open the other screens. The
 * add-member and settings screens are started for a result, so a new member opens at once and a
 * logout returns to login. The members list is shared: showMembers replaces it, and the adapter
 * and the item click read it by position.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.CardType;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.ChoiceListCallback;
import com.taltalia.everyday.manage.jiaheng.api.DayMemberModule;
import com.taltalia.everyday.manage.jiaheng.api.Member2;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.SlotListCallback;
import com.taltalia.everyday.manage.jiaheng.coachManage.CoachLessonActivity;
import com.taltalia.everyday.manage.jiaheng.gymActivities.GymActivity;
import com.taltalia.everyday.manage.jiaheng.storage.DataManager;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;

/**
 * The hub after login: the gym's member list with its search and add button, and the entries to
 * notices, suggestions, trial requests, coach management, the gym and settings.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request codes that tell onActivityResult which screen answered.
     */
    private static final int REQUEST_ADD_MEMBER = 1;
    private static final int REQUEST_SETTINGS = 2;
    /**
     * Members asked for per server request; a page of exactly this size means there may be more.
     */
    private static final int MEMBER_PAGE_SIZE = 30;

    private EditText searchInput;
    /**
     * Replaced, not changed in place, by showMembers; the adapter and the item click both index
     * whichever list was last drawn.
     */
    private ArrayList<Member2> members = new ArrayList<>();
    private MemberAdapter memberAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        int[] entries = {R.id.main_notice, R.id.main_suggestion, R.id.main_try, R.id.main_coach_manage,
                R.id.main_gym, R.id.main_settings, R.id.main_add_member};
        // All seven entries share this activity's onClick, which dispatches on the view id.
        for (int id : entries)
            findViewById(id).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.main_search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters again from local storage; no server request is made while
                // typing.
                showMembers();
            }
        });
        ListView memberList = (ListView) findViewById(R.id.main_member_list);
        memberAdapter = new MemberAdapter();
        memberList.setAdapter(memberAdapter);
        memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the current members list, the same list the adapter draws.
                openMember(members.get(position).getUid());
            }
        });
    }

    /**
     * The cached members show at once; card types are fetched before the members, because a card
     * finds its type only in the local card-type table. The coach cache is refreshed too: the
     * coach management screens read their coach from it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // After a logout this screen is finishing, and there is no admin to read members for.
        if (isFinishing())
            return;
        showMembers();
        // The listener is empty: the refreshed coaches are not used here, only the refresh
        // matters.
        DataManager.getInstance(this).refreshCoaches(this, new DataManager.OnCoachesLoadedListener() {
            @Override
            public void onCoachesLoaded(ArrayList<Coach> coaches) {
            }
        });
        DayMemberModule.getInstance().fetchAllMemberCardTypes(this, new SlotListCallback() {
            @Override
            public void onSuccess(ArrayList<CardType> cardTypes) {
                // Paging starts at 0 and runs only after the card types arrived, so the members'
                // cards can find their types.
                fetchMembers(0);
            }

            @Override
            public void onError(ResponseStatus status) {
                // On a card-type failure no member fetch starts, and the screen keeps the stored
                // list.
                AppUtils.showError(MainActivity.this, status);
            }
        });
    }

    /**
     * The server pages members by uid: a full page asks for the members after its last uid.
     */
    private void fetchMembers(int start) {
        DayMemberModule.getInstance().fetchAllMembers(start, MEMBER_PAGE_SIZE, this, new ChoiceListCallback() {
            @Override
            public void onSuccess(ArrayList<Member2> page) {
                // The redraw reads DayMemberModule again rather than appending page, so members
                // show once they are in its store.
                showMembers();
                // Example: with a page size of 30, a page of 30 whose last uid is 87 asks next for
                // start 87. A page of 29 or fewer, including an empty one, ends the paging.
                if (page.size() == MEMBER_PAGE_SIZE)
                    fetchMembers(page.get(page.size() - 1).getUid());
            }

            @Override
            public void onError(ResponseStatus status) {
                // An error stops the paging; pages already fetched stay shown.
                AppUtils.showError(MainActivity.this, status);
            }
        });
    }

    /**
     * All stored members, or those whose name or phone contains the search text.
     */
    private void showMembers() {
        String key = searchInput.getText().toString();
        // An empty search text shows every member. The key is not trimmed, so a single space
        // searches for a space.
        members = key.isEmpty() ? DayMemberModule.getInstance().getAllMembers(this)
                : DayMemberModule.getInstance().searchMembers(key, this);
        memberAdapter.notifyDataSetChanged();
    }

    private void openMember(int uid) {
        // The detail screen receives the uid under the key send_member_uid.
        startActivity(new Intent(this, MemberDetailActivity.class).putExtra("send_member_uid", uid));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_notice:
                startActivity(new Intent(this, NoticeActivity.class));
                break;
            case R.id.main_add_member:
                // The add screen receives add_member_type 1, and its answer comes back to
                // onActivityResult under REQUEST_ADD_MEMBER.
                startActivityForResult(new Intent(this, AddMemberActivity.class).putExtra("add_member_type", 1), REQUEST_ADD_MEMBER);
                break;
            case R.id.main_suggestion:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.main_try:
                startActivity(new Intent(this, TryActivity.class));
                break;
            case R.id.main_settings:
                // Started for a result so that a logout there can close this screen.
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
                break;
            case R.id.main_coach_manage:
                startActivity(new Intent(this, CoachLessonActivity.class));
                break;
            case R.id.main_gym:
                startActivity(new Intent(this, GymActivity.class));
                break;
        }
    }

    /**
     * Settings answers RESULT_OK when the admin logged out: the login screen takes over. A member
     * just added opens at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish removes this screen from the back stack, so Back from the login screen does
            // not return to the member list.
            finish();
        } else if (requestCode == REQUEST_ADD_MEMBER && resultCode == RESULT_OK) {
            // The new member's uid comes back under result_add_member_uid; -1 is used when the
            // extra is absent.
            openMember(data.getIntExtra("result_add_member_uid", -1));
        }
    }

    /**
     * Draws the outer members field, so it must be notified after each replacement, as showMembers
     * does.
     */
    private class MemberAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The member's uid serves as the row id.
            return members.get(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused: a recycled view only has its name and phone text replaced.
            if (convertView == null)
                convertView = View.inflate(MainActivity.this, R.layout.item_main_member_lv, null);
            Member2 member = members.get(position);
            ((TextView) convertView.findViewById(R.id.tv_main_member_name)).setText(member.getName());
            ((TextView) convertView.findViewById(R.id.tv_main_member_phone)).setText(member.getPhone());
            return convertView;
        }
    }
}
