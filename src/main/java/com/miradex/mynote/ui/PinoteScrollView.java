/*
 * Extends ScrollView so that one registered listener hears of scroll changes, with the new and old
 * offsets and the view itself. The three constructors pass straight through to ScrollView's.
 */
package com.miradex.mynote.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its listener of every scroll change.
 */
public class PinoteScrollView extends ScrollView {

    public interface PinoteScrollViewListener {
        void onScrollChanged(PinoteScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Only one listener is held. Setting another replaces it, and setting null stops the calls.
     */
    private PinoteScrollViewListener scrollViewListener;

    public PinoteScrollView(Context context) {
        super(context);
    }

    public PinoteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinoteScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(PinoteScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        // ScrollView's own handling runs first, so the listener sees the view after the scroll has
        // been applied.
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
