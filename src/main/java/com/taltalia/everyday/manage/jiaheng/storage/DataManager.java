/*
 * Keeps a process-wide singleton that caches the current admin and the coach list in TimedValue
 * wrappers. The coach list is first filled from CoachRepository.getCoaches and refreshed through
 * fetchCoaches only when its TimedValue reports it expired.
 */
package com.taltalia.everyday.manage.jiaheng.storage;

import android.content.Context;
import android.util.Log;

import com.taltalia.everyday.manage.jiaheng.api.Admin;
import com.taltalia.everyday.manage.jiaheng.api.AdminManager;
import com.taltalia.everyday.manage.jiaheng.api.Coach;
import com.taltalia.everyday.manage.jiaheng.api.CoachRepository;
import com.taltalia.everyday.manage.jiaheng.api.RecordListCallback;
import com.taltalia.everyday.manage.jiaheng.api.ResponseStatus;

import java.util.ArrayList;

public class DataManager {

  private static DataManager instance;

  private DataManager() { }

  private TimedValue<ArrayList<Coach>> coachListCache;
  private TimedValue<Admin> adminCache;

  public static DataManager getInstance(Context context) {
    if(instance == null) {
      instance = new DataManager();
      // Only the call that creates the instance can fill the admin cache, so if that first context
      // is null, later calls never do.
      if(context != null)
        instance.initAdminCache(context);
    }
    return instance;
  }

  private void initAdminCache(Context context) {
    if(adminCache == null) {
      // Max age is 1000000 × 100 = 100,000,000 ms, about 27.8 hours.
      adminCache = new TimedValue<>(AdminManager.getInstance().getCurrentAdmin(context), 1000000L*100);
    }
  }

  private void initCoachListCache(Context context) {
    if(coachListCache == null)
      coachListCache = new TimedValue<>(CoachRepository.getInstance().getCoaches(context));
  }

  public void refreshCoaches(Context context, final OnCoachesLoadedListener listener) {
    if(coachListCache == null)
      initCoachListCache(context);
    // A cache built by the constructor has timestamp 0, so it counts as expired once
    // getCurrentTime exceeds five minutes; after a successful fetch, calls within five minutes are
    // skipped and the listener is not called.
    if(coachListCache.isExpired()){
      CoachRepository.getInstance().fetchCoaches(context, new RecordListCallback() {
        @Override
        public void onError(ResponseStatus responseStatus) {

        }
        @Override
        public void onSuccess(ArrayList<Coach> coaches) {
          coachListCache.update(coaches);
          listener.onCoachesLoaded(coaches);
        }
      });
    }else{
      Log.d("RuntimeData:", "Coaches Info network update ignored");
    }
  }

  public ArrayList<Coach> getCoaches(Context context) {
    if(coachListCache == null)
      initCoachListCache(context);
    return coachListCache.getValue();
  }

  public interface OnCoachesLoadedListener {
    void onCoachesLoaded(ArrayList<Coach> coaches);
  }

  public void reloadCoaches(Context context){
    if(coachListCache == null){
      coachListCache = new TimedValue<>(CoachRepository.getInstance().getCoaches(context));
    }else{
      // update also stamps the time, so an existing cache becomes fresh for five minutes, while a
      // newly created one keeps timestamp 0.
      coachListCache.update(CoachRepository.getInstance().getCoaches(context));
    }

  }
}
