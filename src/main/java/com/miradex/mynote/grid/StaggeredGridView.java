/*
 * Extends the library grid without changing its behaviour. Each constructor is passed straight
 * through, so layouts can name this class.
 */
package com.miradex.mynote.grid;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's staggered grid, on the Etsy grid.
 */
public class StaggeredGridView extends com.etsy.android.grid.StaggeredGridView {

    public StaggeredGridView(Context context) {
        super(context);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaggeredGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
