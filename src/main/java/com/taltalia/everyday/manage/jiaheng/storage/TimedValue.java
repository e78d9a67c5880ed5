/*
 * Holds a value with the time of its last update and reports it expired once more than
 * maxAgeMillis has passed since then.
 */
package com.taltalia.everyday.manage.jiaheng.storage;

import com.taltalia.everyday.manage.jiaheng.util.AppUtils;

/**
 * a value that expires after a maximum age, 5 min by default
 */
public class TimedValue<T> {

  private T value;
  /**
   * Starts at 0, so a value never updated counts as expired once getCurrentTime exceeds
   * maxAgeMillis.
   */
  private Long timestamp = 0L;
  private Long maxAgeMillis;

  TimedValue(T value) {
    this.value = value;
    maxAgeMillis = 60 * 5 * 1000L;
  }

  public TimedValue(T value, Long maxAgeMillis) {
    this.value = value;
    this.maxAgeMillis = maxAgeMillis;
  }

  void update(T value) {
    this.value = value;
    this.timestamp = AppUtils.getCurrentTime();
  }

  boolean isExpired() {
    return (AppUtils.getCurrentTime() - timestamp) > maxAgeMillis;
  }

  public T getValue() {
    return this.value;
  }
}
