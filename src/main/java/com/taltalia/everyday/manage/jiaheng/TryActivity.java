/*
 * Shows trial bookings for the current admin's gym, read from TryRepository's local store. On
 * create it shows the local bookings, then fetches from the server in pages of 30, passing the
 * highest known id. It reloads the local list when paging ends or fails. The sort puts cancelled
 * bookings after active ones, and each row colours and labels the booking's confirm, close and
 * cancel state. Tapping a row opens a detail screen with request code 101, and returning from it
 * reloads the list.
 */
package com.taltalia.everyday.manage.jiaheng;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.ClassListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;
import com.taltalia.everyday.manage.jiaheng.api.TryBooking;
import com.taltalia.everyday.manage.jiaheng.api.TryRepository;
import com.taltalia.everyday.manage.jiaheng.base.CommonActionBarActivity;
import com.taltalia.everyday.manage.jiaheng.storage.BitmapLoader;
import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TryActivity extends CommonActionBarActivity{
	
	private ListView listView;
	private ImageView emptyView;
	
	/**
	 * Captured once in initFields; rows compare confirm timestamps against it, and it is not
	 * refreshed while the screen stays open.
	 */
	private Long currentTime;
	/**
	 * Value of AdminManager.getGid, used as the filter for getTriesByGym.
	 */
	private int userId;
	private ArrayList<TryBooking> tryList;
	private TryAdapter adapter;
	
	/**
	 * The list must be non-null; an empty list gives 0, which is then used as the starting id.
	 */
	private int maxTryId(ArrayList<TryBooking> list) {
        int max = 0;

        for (TryBooking item : list) {
            if (item.getId() > max) {
                max = item.getId();
            }
        }

        return max;
    }
	
	private void initViews() {
		setupTitle();
		findViews();
	}

	/**
	 * Order matters: initFields sets userId before reloadTries reads it, and reloadTries fills
	 * tryList before its highest id is taken; initViews must already have run, because
	 * refreshAdapter uses listView.
	 */
	private void initData() {
		initFields();
		reloadTries();
		int lastTryId=maxTryId(tryList);
		loadTries(lastTryId);
	}
	
	private void setupTitle() {
		setTitle(R.string.main_try_text);
	}
	
	private void findViews() {
		listView = (ListView) findViewById(R.id.lv_try_content_area);
		emptyView = (ImageView) findViewById(R.id.iv_not_loading_data);
	}
	
	private void setEmptyVisibility(int visibility){
		emptyView.setVisibility(visibility);
	}
	
	private void loadTries(int maxId) {
		
		// Progress stays visible across the whole chain of page requests and is hidden only on an
		// error or after the last, short page.
		setProgressVisible(true);
		
        TryRepository.getInstance().fetchAllTries(maxId, 30 ,this, new ClassListCallback() {
			@Override
			public void onError(ResponseStatus status) {
				setProgressVisible(false);
                AppUtils.showError(TryActivity.this, status);
				
				reloadTries();
			}
			@Override
			public void onSuccess(ArrayList<TryBooking> result) {
				
				// A page of 30 or more means more may follow; for example, a full page whose
				// highest id is 90 triggers the next request with 90.
				if(result.size()>=30){
					int maxId=maxTryId(result);
					loadTries(maxId);
				}else{
					setProgressVisible(false);
					reloadTries();
				}
			}
		});
	}

	private void initFields() {
		userId=AdminManager.getInstance().getGid(this);
		tryList =new ArrayList<TryBooking>();
		currentTime= AppUtils.getCurrentTime();
	}
	
	private void reloadTries() {
		// Replaces tryList with a fresh local list each time; the adapter reads the field
		// directly, so it sees the new data after refreshAdapter.
		tryList = TryRepository.getInstance().getTriesByGym(userId, this);
		// 已取消的排在后面，同组内按编号降序
		Collections.sort(tryList, new Comparator<TryBooking>() {
			@Override
			public int compare(TryBooking lhs, TryBooking rhs) {
				// A positive cancel timestamp counts as cancelled. Within the same group the
				// higher id comes first, and in a mixed pair the cancelled one sorts after; for
				// example, active 5, cancelled 9 and active 7 sort to 7, 5, 9.
				if ((lhs.getCancelTimestamp() > 0 && rhs.getCancelTimestamp() > 0)
						|| (lhs.getCancelTimestamp() <= 0 && rhs.getCancelTimestamp() <= 0)) {
					return rhs.getId()-lhs.getId();
				} else {
					return lhs.getCancelTimestamp() > 0 ? 1 : -1;
				}
			}
		});
		refreshAdapter();
	}

	private void refreshAdapter() {
		// The first call creates and attaches the adapter; later calls only notify it.
		if(adapter==null){
			adapter=new TryAdapter();
			listView.setAdapter(adapter);
		}else{
			adapter.notifyDataSetChanged();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the request code used to open TryDetailActivity, so returning from a detail
		// always reloads, whatever the result code.
		if(requestCode==101){
			reloadTries();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_try);
		initViews();
		initData();
	}

    private class TryAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Each count request also shows or hides the empty-state image as a side effect.
			int count = 0;
			if(tryList.size()>0){
				setEmptyVisibility(View.GONE);
				count=tryList.size();
			}else{
				setEmptyVisibility(View.VISIBLE);
			}
			return count;
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TryBooking booking=tryList.get(position);
			
			ViewHolder viewHolder = null;
	        // Rows are recycled through ViewHolder tags, so every piece of view state (image,
	        // colour, visibility, background) is set again on each call.
	        if (convertView == null) {
	            convertView = View.inflate(getBaseContext(), R.layout.item_try_lv, null);
	            viewHolder = new ViewHolder(convertView);
	            convertView.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) convertView.getTag();
	        }
	        // The placeholder is set first so a recycled row does not keep the previous booking's
	        // image; the loader runs only when an image URI is present.
	        viewHolder.headImage.setImageResource(R.mipmap.try_head);
	        if (!booking.getImageUri().isEmpty()) {
				BitmapLoader.getInstance().displayImage(booking.getImagePath(),
						booking.getImageUri(), getBaseContext(),
						viewHolder.headImage);
	        }
	        viewHolder.nameText.setText(booking.getNickname());
	        viewHolder.phoneText.setText(booking.getPhone());
	        // Red marks an open booking (not closed, not cancelled) whose confirm time has passed;
	        // a booking with no confirm time also passes this test, which is why the branch below
	        // resets its colour.
	        if (booking.getCloseTimestamp() == 0
					&& booking.getCancelTimestamp() == 0
					&& currentTime > booking.getConfirmTimestamp()) {
	        	viewHolder.confirmTimeText.setTextColor(AppUtils.getColor(R.color.red_try_confirm_timestamp,
	        			getBaseContext()));
			} else {
				viewHolder.confirmTimeText.setTextColor(AppUtils.getColor(R.color.suggestion_content,
	        			getBaseContext()));
			}
	        if(booking.getConfirmTimestamp()!=0){
	        	viewHolder.confirmTimeText.setText(String.format(getString(R.string.text_confirm_try_time),
	        					AppUtils.formatDate(booking.getConfirmTimestamp()),
	        					AppUtils.formatTime(booking.getConfirmTimestamp())));
	        }else{
	        	viewHolder.confirmTimeText.setText(R.string.text_not_confirm_time);
	        	viewHolder.confirmTimeText.setTextColor(AppUtils.getColor(R.color.suggestion_content,
	        			getBaseContext()));
	        }
	        // Cancel takes precedence over close: a cancelled booking shows the cancelled label
	        // and the grey background even if it also has a close timestamp.
	        if (booking.getCancelTimestamp() != 0) {
				viewHolder.stateText.setVisibility(View.VISIBLE);
				viewHolder.stateText.setText(R.string.text_already_cancel);
				convertView
						.setBackgroundResource(R.drawable.color_selector_blocked_gray_to_main_gray);
			} else {
				convertView
						.setBackgroundResource(R.drawable.color_selector_white_transparent);
				if (booking.getCloseTimestamp() != 0) {
					viewHolder.stateText.setVisibility(View.VISIBLE);
					viewHolder.stateText.setText(R.string.text_already_to_the_gym);
				} else {
					viewHolder.stateText.setVisibility(View.GONE);
				}
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getBaseContext(), TryDetailActivity.class);
					// The booking goes along as an intent extra, so putExtra must accept
					// TryBooking as Serializable or Parcelable.
					intent.putExtra("send_try_data", booking);
					startActivityForResult(intent, 101);
				}
			});
			return convertView;
		}
    	
    }
    
    /**
     * Caches the row's child views so that findViewById runs only once per inflated row.
     */
    private class ViewHolder {
        ImageView headImage;
        TextView nameText,phoneText,confirmTimeText,stateText;
        ViewHolder(View view) {
        	headImage = (ImageView) view.findViewById(R.id.iv_try_head);
        	nameText = (TextView) view.findViewById(R.id.tv_try_name);
        	phoneText = (TextView) view.findViewById(R.id.tv_try_phone);
            confirmTimeText = (TextView) view.findViewById(R.id.tv_try_confirm_timestamp);
            stateText = (TextView) view.findViewById(R.id.tv_try_state);
        }
    }
}
