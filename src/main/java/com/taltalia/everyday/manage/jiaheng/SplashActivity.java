/*
 * Launch screen that asks AdminManager, each time it resumes, whether an admin is logged in. It
 * then opens the login or the main screen and finishes itself, so it does not stay on the back
 * stack.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.taltalia.everyday.manage.jiaheng.api.Admin;
import com.taltalia.everyday.manage.jiaheng.api.AdminCallback;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;

public class SplashActivity extends AppCompatActivity{

	private void goToLogin(){
		Intent intent =new Intent(SplashActivity.this, LoginActivity.class);
		startActivity(intent);
		
		finish();
	}
	
	private void goToMain(){
		Intent intent=new Intent(SplashActivity.this, MainActivity.class);
		startActivity(intent);
		
		finish();
	}
	
	public void checkLogin(){
		AdminManager.getInstance().checkLogin(getBaseContext(), new AdminCallback(){

			@Override
			public void onSuccess(Admin admin) {
				goToMain();
			}

			@Override
			public void onError(ResponseStatus status) {
				// Only the empty-user and not-logged-in codes lead to login; any other error still
				// opens the main screen.
				switch (status.getCode()) {
				case DAY_DATA_EMPTY_USER:
					goToLogin();
					break;
				case DAY_DATA_NOT_LOGIN:
					goToLogin();
					break;
				default:
					goToMain();
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Running the check in onResume rather than onCreate repeats it whenever the splash comes
		// back to the foreground.
		checkLogin();
	}
}
