/*
 * Gives activities a shared frame: a custom action bar with back, title, save, confirm,
 * member-select and progress areas, plus a content area that subclass layouts are inflated into.
 * onCreate installs the frame and finds every view, so the other methods work only after it has
 * run. Back clicks go to onBack, and save and confirm clicks go to confirm, which returns
 * RESULT_OK.
 */
package com.taltalia.everyday.manage.jiaheng.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.R;

public class CommonActionBarActivity extends AppCompatActivity implements View.OnClickListener
{
  private RelativeLayout contentLayout;
  private RelativeLayout actionBarLayout;
  private RelativeLayout progressArea;
  private RelativeLayout saveArea;
  private RelativeLayout memberSelectArea;
  private View backArea;
  private TextView backText;
  private TextView titleText;
  private TextView confirmText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // super.setContentView is needed here because this class's own setContentView inflates into
    // contentLayout, which is still null at this point.
    super.setContentView(R.layout.activity_common);
    contentLayout = (RelativeLayout) findViewById(R.id.common_content);
    actionBarLayout = (RelativeLayout) findViewById(R.id.common_action_bar);
    backArea = findViewById(R.id.common_action_back_area);
    backText = (TextView) findViewById(R.id.tv_common_action_bar_back);
    titleText = (TextView) findViewById(R.id.tv_common_action_bar_title);
    saveArea = (RelativeLayout) findViewById(R.id.rl_common_actionbar_save);
    confirmText = (TextView) findViewById(R.id.tv_common_actionbar_confirm);
    memberSelectArea = (RelativeLayout) findViewById(R.id.rl_member_select_area);
    backArea.setOnClickListener(this);
    saveArea.setOnClickListener(this);
    confirmText.setOnClickListener(this);
    progressArea = (RelativeLayout) findViewById(R.id.common_progress_area);
    // Must come after saveArea.setOnClickListener, since registering a listener makes a view
    // clickable again; the save area thus starts disabled until setSaveEnabled(true).
    saveArea.setClickable(false);
  }

  @Override
  public void setContentView(int layoutResID) {
    // Adds the subclass layout as a child of the common content area instead of replacing the
    // window content, so subclasses call this only after super.onCreate has set contentLayout.
    getLayoutInflater().inflate(layoutResID, contentLayout);
  }

  public void setMemberSelectVisibility( int v){
    memberSelectArea.setVisibility(v);
  }

  @Override
  public void setTitle(int resId){ titleText.setText(resId); }

  public void confirm(){
    setResult(RESULT_OK);
    finish();
  }

  /**
   * Clears the title text and appends the given view to the head area; each call adds another view
   * without removing earlier ones.
   */
  public void setTitle(View view){
    setTitleText("");
    RelativeLayout titleArea = (RelativeLayout) findViewById(R.id.common_action_bar_head_area);
    titleArea.addView(view);
  }

  public void setTitleText(String title){
    titleText.setText(title);
  }

  public void setTitleVisibility(int v){
    titleText.setVisibility(v);
  }

  protected void setProgressVisible(Boolean value) {
    if (progressArea != null)
      if (value)
        progressArea.setVisibility(View.VISIBLE);
      else
        progressArea.setVisibility(View.GONE);
  }

  protected void setBackText(int resId){
    backText.setText(resId);
  }

  public void setConfirmText(int resId){
    confirmText.setText(resId);
  }

  public void onBack(View v){
    finish();
  }

  public void setSaveEnabled(boolean value) {
    saveArea.setClickable(value);
  }

  @Override
  public void onClick(View v){
    switch (v.getId()){
      case R.id.common_action_back_area:
          onBack(v);
          break;
      case R.id.rl_common_actionbar_save:
      case R.id.tv_common_actionbar_confirm:
        confirm();
        break;
    }
  }
}
