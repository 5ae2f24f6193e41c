// Stand-in for the banner widget library (not served): shows the pages of its adapter one at a time, turning to
// the next page on each flow step, and tells its listener the view and position of each page it shows.
// Positions keep counting up; the page shown is the position modulo the adapter's count.
package com.finddreams.bannerview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Holds one page at a time and changes page only through setSelection, showNext and the timed
 * flow, whereas the library's ViewFlow also lets the user swipe between pages.
 */
public class ViewFlow extends FrameLayout {
    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private Adapter adapter;
    private ViewSwitchListener listener;
    private int position = -1;
    private long flowInterval;
    private final Runnable flow = new Runnable() {
        @Override
        public void run() {
            showNext();
            postDelayed(this, flowInterval);
        }
    };

    public ViewFlow(Context context) {
        super(context);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        this.listener = listener;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        setSelection(0);
    }

    public int getSelectedItemPosition() {
        return position;
    }

    public void setSelection(int position) {
        if (adapter == null || adapter.getCount() == 0) {
            return;
        }
        View page = adapter.getView(position % adapter.getCount(), null, this);
        removeAllViews();
        addView(page);
        this.position = position;
        if (listener != null) {
            listener.onSwitched(page, position);
        }
    }

    public void showNext() {
        setSelection(position + 1);
    }

    /** Turns to the next page every intervalMs until stopAutoFlow. */
    public void startAutoFlow(long intervalMs) {
        stopAutoFlow();
        flowInterval = intervalMs;
        postDelayed(flow, intervalMs);
    }

    public void stopAutoFlow() {
        removeCallbacks(flow);
    }
}
