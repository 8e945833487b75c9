package com.drameza.vpn;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/** The bottom bar shared by both screens: tabs 0 to 3, the selected one marked in green. */
final class NavigationBar {
    private static final String[] TABS = {"首页", "我的", "导航", "设置"};

    private NavigationBar() {}

    static LinearLayout create(Activity activity, int selected, IntConsumer onSelect) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout bar = new LinearLayout(activity); bar.setBackgroundColor(Color.rgb(10, 30, 22));
        bar.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
        for (int i = 0; i < TABS.length; i++) { final int index = i; boolean on = i == selected;
            TextView tab = new TextView(activity); tab.setText(TABS[i]); tab.setTextSize(13); tab.setGravity(Gravity.CENTER);
            tab.setTextColor(on ? Color.rgb(119, 239, 177) : Color.rgb(154, 180, 168)); if (on) tab.setTypeface(null, Typeface.BOLD);
            tab.setSelected(on); tab.setMinHeight((int) (44 * density)); tab.setOnClickListener(v -> onSelect.accept(index));
            bar.addView(tab, new LinearLayout.LayoutParams(0, -2, 1)); }
        return bar;
    }
}
