// Stand-in for Android-PickerView's TimePickerBuilder: builds a TimePickerView over Android's
// DatePickerDialog (the button colours are not applied).
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

public class TimePickerBuilder {
    private final Context context;
    private final OnTimeSelectListener listener;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setCancelColor(int cancelColor) {
        return this;
    }

    public TimePickerBuilder setSubmitColor(int submitColor) {
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(context, listener);
    }
}
