package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.taltalia.everyday.manage.jiaheng.coachManage.CoachLessonActivity;

/**
 * The hub after login: the gym's member list with its search and add button, and the entries to
 * notices, suggestions, trial requests, coach management, the gym and settings.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int REQUEST_ADD_MEMBER = 1;
    private static final int REQUEST_SETTINGS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        int[] entries = {R.id.main_notice, R.id.main_suggestion, R.id.main_try, R.id.main_coach_manage,
                R.id.main_gym, R.id.main_settings, R.id.main_add_member};
        for (int id : entries)
            findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_notice:
                startActivity(new Intent(this, NoticeActivity.class));
                break;
            case R.id.main_suggestion:
                startActivity(new Intent(this, SuggestionActivity.class));
                break;
            case R.id.main_try:
                startActivity(new Intent(this, TryActivity.class));
                break;
            case R.id.main_settings:
                startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
                break;
            case R.id.main_coach_manage:
                startActivity(new Intent(this, CoachLessonActivity.class));
                break;
        }
    }

    /**
     * Settings answers RESULT_OK when the admin logged out: the login screen takes over.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }
}
