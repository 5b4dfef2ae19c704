/*
 * Builds a horizontal bar of equal-width clickable text labels over a rounded highlight view that
 * marks the selected label. Tapping a label calls select, which recolors the labels, moves the
 * highlight and then notifies the listener. The highlight slides with an overshoot animation once
 * the bar has a width; otherwise it is placed directly. Its left margin and width come from the
 * bar width, the padding and the label count, and onSizeChanged re-places it whenever layout
 * changes. onDraw strokes a thin rounded edge over the glass background.
 */
package com.velrovan.island;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 玻璃风格底栏：带回弹的滑动高亮。 */
public class LiquidNavBar extends FrameLayout {
    /**
     * Receives the zero-based index of the newly selected label.
     */
    public interface OnItemSelectedListener { void onSelected(int which); }

    /**
     * The number of labels sets how many sections the bar is divided into, and the valid range for
     * select.
     */
    private final String[] labels;
    private final LinearLayout row;
    private final View indicator;
    private OnItemSelectedListener listener;
    private final RectF barRect = new RectF();
    private final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radiusPx;
    /**
     * Starts at the first label, and no listener call is made for this initial choice.
     */
    private int selectedIndex = 0;
    private final int indicatorPad;

    public LiquidNavBar(Context ctx, String[] labels) {
        super(ctx);
        this.labels = labels;
        radiusPx = GlassUi.dp(ctx, 24);
        indicatorPad = (int) GlassUi.dp(ctx, 6);
        setWillNotDraw(false);
        setClipToPadding(false);
        setBackground(new GlassUi.GlassDrawable(radiusPx, Color.WHITE, Color.WHITE, 0xFFE8EAED, false));
        GlassUi.elevation(this, 24, 6);

        indicator = new View(ctx);
        indicator.setBackground(GlassUi.round(ctx, 18, 0xFFF1F2F4));
        // Width stays 0 until placeIndicator runs. The top and bottom margins inset the
        // full-height highlight by indicatorPad.
        FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        ip.topMargin = indicatorPad; ip.bottomMargin = indicatorPad;
        indicator.setLayoutParams(ip);
        addView(indicator);

        row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Uses the same inset as the section math in placeIndicator, so the label columns line up
        // with the highlight.
        rp.setMargins(indicatorPad, indicatorPad, indicatorPad, indicatorPad);
        row.setLayoutParams(rp);
        addView(row);

        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView tv = new TextView(ctx);
            tv.setText(labels[i]);
            tv.setTextSize(13.5f);
            tv.setGravity(Gravity.CENTER);
            tv.setLetterSpacing(0.02f);
            tv.setTypeface(null, android.graphics.Typeface.BOLD);
            // Zero width with weight 1 gives every label an equal share of the row.
            tv.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            tv.setClickable(true);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) { select(index, true); }
            });
            row.addView(tv);
        }
        // Only the colors can be set here, because the bar has no width until it is laid out.
        updateLabelColors();
    }

    public int getSelectedIndex() { return selectedIndex; }
    public void setOnItemSelectedListener(OnItemSelectedListener l) { listener = l; }

    public void select(final int which, boolean animate) {
        // Out-of-range indexes are silently ignored, which also guarantees labels is non-empty
        // further down.
        if (which < 0 || which >= labels.length) return;
        boolean changed = which != selectedIndex;
        selectedIndex = which;
        updateLabelColors();
        // Before layout the width is 0, so placeIndicator returns early and onSizeChanged
        // positions the highlight later.
        if (animate && getWidth() > 0) animateIndicator();
        else placeIndicator(which);
        // Selecting the index that is already selected updates the visuals but does not notify the
        // listener.
        if (changed && listener != null) listener.onSelected(which);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        placeIndicator(selectedIndex);
    }

    private void placeIndicator(int index) {
        if (getWidth() <= 0 || labels.length == 0) return;
        // For example, a width of 360 px, a pad of 18 px and 3 labels give a section of 108. Index
        // 1 then gets left = 18 + 108 + 12 = 138 and width 84 at density 3. Any integer-division
        // remainder is left unused at the right.
        int section = (getWidth() - indicatorPad * 2) / labels.length;
        int left = indicatorPad + index * section + (int) GlassUi.dp(getContext(), 4);
        int width = section - (int) GlassUi.dp(getContext(), 8);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        p.width = Math.max(0, width);
        p.leftMargin = left;
        p.gravity = Gravity.LEFT;
        indicator.setLayoutParams(p);
    }

    private ValueAnimator slideAnim;
    private void animateIndicator() {
        int section = (getWidth() - indicatorPad * 2) / labels.length;
        final int targetLeft = indicatorPad + selectedIndex * section + (int) GlassUi.dp(getContext(), 4);
        final int targetW = Math.max(0, section - (int) GlassUi.dp(getContext(), 8));
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) indicator.getLayoutParams();
        final int startLeft = p.leftMargin;
        final int startW = p.width;
        // The new animation starts from the current margins, so a tap during a slide continues
        // from mid-flight instead of jumping.
        if (slideAnim != null) slideAnim.cancel();
        slideAnim = ValueAnimator.ofFloat(0f, 1f);
        slideAnim.setDuration(280);
        // With an overshoot, the fraction briefly exceeds 1, so the highlight passes its target
        // and then settles back.
        slideAnim.setInterpolator(new OvershootInterpolator(0.9f));
        slideAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                float t = a.getAnimatedFraction();
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) indicator.getLayoutParams();
                lp.leftMargin = (int) (startLeft + (targetLeft - startLeft) * t);
                lp.width = (int) (startW + (targetW - startW) * t);
                lp.gravity = Gravity.LEFT;
                indicator.setLayoutParams(lp);
            }
        });
        slideAnim.start();
    }

    private void updateLabelColors() {
        for (int i = 0; i < row.getChildCount(); i++) {
            TextView tv = (TextView) row.getChildAt(i);
            tv.setTextColor(i == selectedIndex ? GlassUi.PRIMARY : GlassUi.TEXT_FAINT);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer changes layout params on a detached view.
        if (slideAnim != null) slideAnim.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        barRect.set(0, 0, w, h);
        edgePaint.setStyle(Paint.Style.STROKE);
        edgePaint.setStrokeWidth(GlassUi.dp(getContext(), 1));
        edgePaint.setColor(0xFFE8EAED);
        RectF r = new RectF(barRect); r.inset(0.5f, 0.5f);
        canvas.drawRoundRect(r, radiusPx, radiusPx, edgePaint);
    }
}
