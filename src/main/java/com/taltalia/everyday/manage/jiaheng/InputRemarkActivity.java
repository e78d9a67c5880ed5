/*
 * Edits the remark of a trial booking passed in as "send_try_data". The current remark is shown
 * with the cursor at the end. Saving calls modifyTry with the booking's id, coach and confirm
 * timestamp unchanged and the new remark. On success, the updated first booking is returned under
 * "result_try_data" with RESULT_OK. On failure the screen stays open.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taltalia.everyday.manage.jiaheng.api.ClassListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.TryBooking;
import com.taltalia.everyday.manage.jiaheng.api.TryRepository;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;

public class InputRemarkActivity extends CommonActionBarActivity {
	
	private TryBooking remarkData;
	
	private EditText remarkInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_remark);
		// The booking must be loaded before initUi, because fillRemark reads it.
		loadRemarkData();
		initUi();
	}
	
	private void loadRemarkData() {
		Intent intent = getIntent();
		remarkData = (TryBooking)intent.getSerializableExtra("send_try_data");
	}
	
	private void initUi() {
		setupToolbar();
		findRemarkInput();
	}
	
	private void setupToolbar() {
		setTitle(R.string.text_remark);
		setSaveEnabled(true);
		setConfirmText(R.string.text_save);
	}
	
	private void findRemarkInput() {
		remarkInput = (EditText)findViewById(R.id.et_remark_content);
		fillRemark();
	}
	
	private void fillRemark() {
		String remark = remarkData.getRemark();
		// getRemark must not return null here, since isEmpty is called on it directly.
		if (!remark.isEmpty()) {
			remarkInput.setText(remark);
		}
		// Puts the cursor after any existing text so the user can keep typing at the end.
		remarkInput.setSelection(remarkInput.getText().length());
	}
	
	
	private String getRemarkText() {
		return remarkInput.getText().toString();
	}
	
	/**
	 * Overrides the base class's confirm hook; setupToolbar turns on the save action that leads
	 * here.
	 */
	@Override
	public void confirm() {
		setProgressVisible(true);
		TryRepository.getInstance().modifyTry(remarkData.getId(),
				remarkData.getCoachId(),
				remarkData.getConfirmTimestamp(),
				getRemarkText(),
				this,
				new ClassListCallback() {
					@Override
					public void onError(ResponseStatus status) {
						setProgressVisible(false);
						AppUtils.showToast(getBaseContext(), R.string.text_modify_remark_fail);
						AppUtils.showError(InputRemarkActivity.this, status);
					}
					
					@Override
					public void onSuccess(ArrayList<TryBooking> result) {
						setProgressVisible(false);
						AppUtils.showToast(getBaseContext(), R.string.text_modify_remark_success);
						Intent intent = new Intent();
						// The returned booking replaces the caller's copy, so it carries whatever
						// the server now holds.
						intent.putExtra("result_try_data", result.get(0));
						setResult(RESULT_OK, intent);
						finish();
					}
				});
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Same keyboard handling as the other forms: a press outside the focused field clears
		// focus and hides the keyboard, and the event is still passed on.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			if (view instanceof EditText) {
				Rect rect = new Rect();
				view.getGlobalVisibleRect(rect);
				if (!rect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
					view.clearFocus();
					InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
