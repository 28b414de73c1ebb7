/*
 * Builds one clickable label per page of a ViewPager and draws a selection bar under the label of
 * the shown page. setViewPager fills the inner strip from the adapter and registers a page
 * listener that only asks the strip to redraw. The strip's onDraw reads the pager's current item
 * itself and paints the bar in the colorizer's colour. The even-spread flag is read only while
 * tabs are built, so it must be set before setViewPager; the colorizer is read at every draw.
 */
package com.sylator.khmersongpro.tablayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of a ViewPager, titled with the page title. A tap shows that page, and a bar
 * in the colorizer's colour marks the tab of the page shown.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private TabColorizer colorizer;
    private boolean distributeEvenly = true;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // Old labels are removed first, so a second call rebuilds the row from the new adapter.
        tabStrip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // 12 dp in pixels; at density 2.0 this is 24 px, and fractional results are truncated.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.WHITE);
            tab.setPadding(padding, padding, padding, padding);
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            // In even mode every tab gets zero width and weight 1, so three tabs each take a third
            // of the strip; otherwise a tab is as wide as its text plus padding.
            LinearLayout.LayoutParams params = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            tabStrip.addView(tab, params);
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabStrip.invalidate();
            }
        });
    }

    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Before a pager is set, the bar marks the first tab; getChildAt gives null for a
            // missing index, such as with an empty adapter, and then nothing is drawn.
            int position = viewPager == null ? 0 : viewPager.getCurrentItem();
            View tab = getChildAt(position);
            if (tab != null) {
                indicatorPaint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : Color.WHITE);
                // A 3 dp bar along the strip's bottom edge, from the selected tab's left to its
                // right.
                int height = (int) (3 * getResources().getDisplayMetrics().density);
                canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), indicatorPaint);
            }
        }
    }
}
