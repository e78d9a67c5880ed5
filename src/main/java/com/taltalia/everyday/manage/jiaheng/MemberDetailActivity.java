/*
 * Shows one member's details or lessons in a single fragment container, chosen by a radio group.
 * onCreate reads the member uid from the intent, sets up the action bar and finds the radio group,
 * commits a detail fragment as the default, and then binds the radio listener. Each radio check
 * builds a new fragment for the uid, stores it in the fragments array, and records the chosen tab.
 * showCurrentFragment then places the fragment for that tab into the same container.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;

public class MemberDetailActivity extends CommonActionBarActivity {

    private RadioGroup radioGroup;

    /**
     * Tells showCurrentFragment which slot of fragments to show: MEMBER_DETAIL uses slot 0 and
     * MEMBER_LESSON uses slot 1.
     */
    private MemberDetailTab currentTab;
    private Fragment[] fragments;

    private int memberUid;

    private void readIntentExtras() {
        fragments = new Fragment[2];
        currentTab = MemberDetailTab.MEMBER_DETAIL;
        // Falls back to -1 when the extra is absent, and that value is still handed to every
        // fragment.
        memberUid = getIntent().getIntExtra("send_member_uid", -1);
    }

    private void initViews() {
        initActionBar();
        findRadioGroup();
    }

    private void addDefaultFragment() {
        Log.d("MemberDetailActivity:", "add default fragment: member_detail");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment memberDetailFragment = new MemberDetailFragment();
        ((MemberDetailFragment) memberDetailFragment).setUid(memberUid);
        // replace puts the default fragment into the same container that later tab switches
        // replace.
        ft.replace(R.id.fragment_member_detail, memberDetailFragment);
        ft.commit();
    }

    private void initListeners() {
        bindRadioListener();
    }

    private void initActionBar() {
        setTitle(R.string.text_scan_member);
        setTitleVisibility(View.GONE);
        setMemberSelectVisibility(View.VISIBLE);
    }

    private void findRadioGroup() {
        radioGroup = (RadioGroup) findViewById(R.id.member_radio);
    }

    private void bindRadioListener() {
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // A new fragment is built on every check, so going back to a tab shows a new
                // instance, not the earlier one.
                switch (checkedId) {
                    case R.id.member_detail_selector:
                        MemberDetailFragment memberDetail = new MemberDetailFragment();
                        memberDetail.setUid(memberUid);
                        fragments[0] = memberDetail;
                        currentTab = MemberDetailTab.MEMBER_DETAIL;
                        break;
                    case R.id.member_lesson_selector:
                        MemberLessonFragment memberLesson = new MemberLessonFragment();
                        memberLesson.setMemberUid(memberUid);
                        fragments[1] = memberLesson;
                        currentTab = MemberDetailTab.MEMBER_LESSON;
                        break;
                }
                showCurrentFragment();
            }
        });
    }

    private void showCurrentFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Maps the tab to its array slot; both cases use the same container id, so only one tab's
        // fragment is shown at a time.
        switch (currentTab) {
            case MEMBER_DETAIL:
                ft.replace(R.id.fragment_member_detail, fragments[0]);
                break;
            case MEMBER_LESSON:
                ft.replace(R.id.fragment_member_detail, fragments[1]);
                break;
        }
        ft.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_detail);

        // Order matters: the uid must be read before the default fragment is built, and the radio
        // group must be found in initViews before initListeners binds to it.
        readIntentExtras();
        initViews();
        addDefaultFragment();
        initListeners();
    }

    private enum MemberDetailTab {
        MEMBER_DETAIL, MEMBER_LESSON
    }
}
