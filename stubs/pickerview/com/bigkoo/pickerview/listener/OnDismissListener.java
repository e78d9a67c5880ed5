// Stand-in for the Android-PickerView library's OnDismissListener (3.2.5), which the registry does not
// serve: told when a picker dialog closes.
package com.bigkoo.pickerview.listener;

/**
 * Called with the picker (TimePickerView or OptionsPickerView) whose dialog has closed.
 */
public interface OnDismissListener {
    void onDismiss(Object o);
}
