/*
 * Draws a rounded pad with a center cross and a circle that the user drags. The circle's position
 * is kept as offsets from -200 to 200 on each axis, with (0,0) at the pad's center. onTouchEvent
 * turns touches into offsets and reports them to the listener, and onDraw turns offsets back into
 * pixels. The circle's size is the dp setting scaled by the ratio of pad width to screen width.
 */
package com.velrovan.island;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * 准星位置测试盘：用户在框内拖动脚印调整位置。
 * offsetX/Y 范围 -200~200，(0,0)为中心。
 */
class CrosshairPad extends View {
    interface OnPositionChangedListener { void onChanged(int x, int y); }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both onTouchEvent and onDraw divide by this, so a touch and the drawing stay on the same
     * scale.
     */
    private final int maxOffset = 200;
    private int offsetX = 0, offsetY = 0;
    private int dotSizeDp = 100;
    private int padBg = GlassUi.PAGE, padLine = 0x22111214;
    private int dotColor = 0xFFFF0000;
    private final float density;

    private OnPositionChangedListener listener;

    public CrosshairPad(Context ctx) {
        super(ctx);
        // Density is read once here, while onDraw reads the screen width on every frame.
        density = ctx.getResources().getDisplayMetrics().density;
    }

    /** 设置底色与参考线颜色。 */
    void setPadColors(int bg, int line) { padBg = bg; padLine = line; invalidate(); }
    /** 脚印颜色。 */
    void setDotColor(int c) { dotColor = c; invalidate(); }
    /** 脚印大小(dp，按屏宽比例映射到测试盘)。 */
    void setDotSizeDp(int dp) { dotSizeDp = dp; invalidate(); }

    /**
     * Values are stored as given, without clamping, and the listener is not called.
     */
    void setOffsets(int x, int y) { offsetX = x; offsetY = y; invalidate(); }
    void setOnPositionChangedListener(OnPositionChangedListener l) { listener = l; }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        p.setStyle(Paint.Style.FILL);
        p.setColor(padBg);
        c.drawRoundRect(new RectF(0, 0, w, h), 12, 12, p);
        // 十字参考线(过中心)
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1f);
        p.setColor(padLine);
        float cx = w / 2f, cy = h / 2f;
        c.drawLine(cx, 0, cx, h, p);
        c.drawLine(0, cy, w, cy, p);
        // 脚印大小：按测试盘宽度与屏宽的比例映射
        float dotPx = dotSizeDp * density;
        // Example: 100 dp at density 3 is 300 px, so the radius is 150; on a 540 px pad on a 1080
        // px screen it becomes 75.
        float scaledRadius = (dotPx / 2f) * (w / (float) getResources().getDisplayMetrics().widthPixels);
        // At least 6 px, but at most half the smaller side minus 2, so the circle fits; on a very
        // small pad the upper bound wins.
        float r = Math.max(6f, scaledRadius);
        r = Math.min(r, Math.min(w, h) / 2f - 2f);
        // 脚印中心位置：偏移量映射到测试盘，限制在框内
        float dotX = cx + (cx - r) * (offsetX / (float) maxOffset);
        float dotY = cy + (cy - r) * (offsetY / (float) maxOffset);
        p.setStrokeWidth(2f);
        p.setColor(dotColor);
        c.drawCircle(dotX, dotY, r, p);
        // 脚印内十字
        p.setStrokeWidth(1f);
        c.drawLine(dotX - r, dotY, dotX + r, dotY, p);
        c.drawLine(dotX, dotY - r, dotX, dotY + r, p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            // Handling DOWN and returning true keeps the following MOVE events coming to this
            // view.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE: {
                int w = getWidth(), h = getHeight();
                if (w <= 0 || h <= 0) return true;
                float cx = w / 2f, cy = h / 2f;
                // Example: width 400 and touch x 300 give (300 - 200) / 200 * 200 = 100; touches
                // past the edge are clamped to ±200 below.
                int nx = (int) ((e.getX() - cx) / cx * maxOffset);
                int ny = (int) ((e.getY() - cy) / cy * maxOffset);
                nx = Math.max(-maxOffset, Math.min(maxOffset, nx));
                ny = Math.max(-maxOffset, Math.min(maxOffset, ny));
                offsetX = nx; offsetY = ny;
                invalidate();
                if (listener != null) listener.onChanged(nx, ny);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return super.onTouchEvent(e);
    }
}
