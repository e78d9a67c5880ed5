/*
 * Lets the user edit one field of an announcement (title, info or detail) and sends the whole
 * announcement back through NoticeManager.modifyNotice. The field is chosen by a string resource
 * id passed in the launching intent, and that same id is used as the toolbar title. onCreate reads
 * the intent extras before building views, because setupToolbar and fillContent both depend on
 * detailType and notice. On save, confirm writes the typed text into the notice object and sends
 * it. On success the changed announcement is returned as the activity result under
 * "result_modify_notice". A touch outside the focused text field clears its focus and hides the
 * soft keyboard.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taltalia.everyday.manage.jiaheng.api.Announcement;
import com.taltalia.everyday.manage.jiaheng.api.NoticeManager;
import com.taltalia.everyday.manage.jiaheng.api.ReportListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;

public class ModifyNoticeDetailActivity extends CommonActionBarActivity {

    private EditText contentInput;

    /**
     * String resource id (R.string.text_notice_title, text_notice_info or text_notice_link) that
     * picks the edited field in both fillContent and applyInput; it is 0 when the extra is absent,
     * which matches no case.
     */
    private int detailType;
    /**
     * Announcement received from the caller; applyInput changes it in place, so it is also the
     * object returned as the result.
     */
    private Announcement notice;


    /**
     * Copies the input text into the one field selected by detailType and returns the same object
     * it was given, not a copy. With an unknown detailType nothing is written, so confirm sends
     * the announcement unchanged.
     */
    private Announcement applyInput(Announcement target) {
        switch (detailType) {
            case R.string.text_notice_title:
                target.setTitle(getInputText());
                break;
            case R.string.text_notice_info:
                target.setInfo(getInputText());
                break;
            case R.string.text_notice_link:
                target.setDetail(getInputText());
                break;
        }
        return target;
    }

    private void initData() {
        readIntentExtras();
    }

    private void readIntentExtras() {
        Intent passIn = getIntent();
        // The default 0 leaves every switch in this class without a matching case.
        detailType = passIn.getIntExtra("send_modify_detail_name", 0);
        notice = (Announcement) passIn.getSerializableExtra("send_modify_detail_content");
    }

    private void initViews() {
        setupToolbar();
        bindInput();
    }

    private void setupToolbar() {
        // Skips setTitle for the default 0, since 0 is never a valid resource id.
        if (detailType != 0) {
            setTitle(detailType);
        }
        setSaveEnabled(true);
        setConfirmText(R.string.text_save);
    }

    private void bindInput() {
        contentInput = (EditText) findViewById(R.id.et_notice_detail_content);
        fillContent();
    }

    /**
     * Prefills the input only when the selected field is non-empty, so an empty field leaves the
     * layout's own text or hint showing.
     */
    private void fillContent() {
        if (notice != null) {
            switch (detailType) {
                case R.string.text_notice_title:
                    if (!notice.getTitle().isEmpty()) {
                        contentInput.setText(notice.getTitle());
                    }
                    break;
                case R.string.text_notice_info:
                    if (!notice.getInfo().isEmpty()) {
                        contentInput.setText(notice.getInfo());
                    }
                    break;
                case R.string.text_notice_link:
                    if (!notice.getDetail().isEmpty()) {
                        contentInput.setText(notice.getDetail());
                    }
                    break;
            }
            // Moves the cursor to the end of the prefilled text so typing appends to it; for "Gym
            // news" the selection is placed at 8.
            contentInput.setSelection(contentInput.getText().length());
        }
    }

    private String getInputText() {
        return contentInput.getText().toString();
    }

    @Override
    public void confirm() {
        // Because applyInput returns the same reference, the activity's notice already holds the
        // new text before the request is sent, whether or not the request later succeeds.
        Announcement modifiedNotice = applyInput(notice);
        /** change input info */
        setProgressVisible(true);
        // All fields are sent, not just the edited one, so the server receives the full
        // announcement with one field replaced.
        NoticeManager.getInstance().modifyNotice(modifiedNotice.getId(), modifiedNotice.getTitle(),
                modifiedNotice.getInfo(), modifiedNotice.getDetail(), modifiedNotice.getGymId(), ModifyNoticeDetailActivity.this, new ReportListCallback() {
                    @Override
                    public void onError(ResponseStatus status) {
                        setProgressVisible(false);
                        AppUtils.showToast(getBaseContext(), R.string.text_modify_notice_fail);
                        AppUtils.showError(ModifyNoticeDetailActivity.this, status);
                    }

                    @Override
                    public void onSuccess(ArrayList<Announcement> unModified) {
                        setProgressVisible(false);
                        Intent intent = new Intent();
                        intent.putExtra("result_modify_notice", modifiedNotice);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the initial press is checked, so a drag that starts inside the field and leaves it
        // keeps the keyboard open.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                // Raw coordinates are screen-relative, which matches the screen-relative rectangle
                // filled by getGlobalVisibleRect.
                if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        // The event is still dispatched after the keyboard is hidden, so the view that was tapped
        // receives it normally.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_notice_detail);
        // Extras must be read before initViews, because the toolbar title and the prefilled text
        // come from them.
        initData();
        initViews();
    }
}
