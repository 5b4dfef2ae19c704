/*
 * Provides a fixed color palette and helpers that give views rounded backgrounds, borders and
 * shadows. The glass methods set a GlassDrawable background, a rounded outline provider and an
 * elevation, so the shadow has the same corners as the painted shape. The other helpers return
 * GradientDrawables sized from dp values. GlassDrawable paints a diagonal gradient, an optional
 * top highlight and a thin inset border in one pass.
 */
package com.velrovan.island;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * 液态玻璃风格 UI 工具集。
 *
 * 核心思路（Android 无法真正模糊背后内容）：
 *   · 主体渐变 + 顶部高光  →  模拟玻璃体自身的光感
 *   · 细边框                →  模拟玻璃厚度边缘
 *   · 轻微阴影              →  浮在界面之上的层次感
 */
public final class GlassUi {

    // ===== 色板 =====
    public static final int PAGE      = 0xFFF5F6F7;  // 页面底色
    public static final int CARD      = 0xFFFFFFFF;  // 纯白圆角卡片
    public static final int LINE      = 0xFFEDEEF0;  // 极淡灰边框
    public static final int TEXT      = 0xFF111214;  // 深色字
    public static final int TEXT_SUB  = 0xFF6B7079;  // 次要文字
    public static final int TEXT_FAINT= 0xFF9AA0A8;  // 更淡的文字
    public static final int PRIMARY   = 0xFF111214;  // 深炭黑强调色

    private GlassUi() {}

    /** dp转px */
    public static float dp(Context c, float v) {
        // Example: 12 dp at density 2.75 is 33 px. The result is a float, and callers that need an
        // int cast and truncate it.
        return v * c.getResources().getDisplayMetrics().density;
    }

    /**
     * 应用液态玻璃效果到 View。
     * 纯白圆角卡片 + 细边框 + 轻阴影。
     */
    public static void glass(View v, float radiusDp) {
        // Default card: a solid white gradient (both ends CARD), the LINE border and a 3 dp
        // shadow.
        glass(v, radiusDp, CARD, CARD, LINE, 3f);
    }

    /**
     * The highlight is always on here. The outline radius is clamped to half the view's smaller
     * side each time the outline is queried, the same clamp GlassDrawable applies, so shadow
     * corners match painted corners even on small views.
     */
    public static void glass(View v, float radiusDp, int topColor, int bottomColor, int edgeColor, float elevationDp) {
        Context c = v.getContext();
        float radius = dp(c, radiusDp);
        v.setBackground(new GlassDrawable(radius, topColor, bottomColor, edgeColor, true));
        // 让阴影跟随圆角
        v.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline o) {
                float r = Math.min(radius, Math.min(view.getWidth(), view.getHeight()) / 2f);
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), r);
            }
        });
        v.setElevation(dp(c, elevationDp));
    }

    /** 玻璃圆角卡片 */
    public static void glassCard(View v, float radiusDp) {
        glass(v, radiusDp, CARD, 0xFFFCFCFD, 0x14000000, 3f);
    }

    /** 玻璃小胶囊 */
    public static void glassChip(View v, float radiusDp) {
        // Elevation 0, so chips get no shadow.
        glass(v, radiusDp, 0xFFF7F8F9, 0xFFF2F3F5, 0x0F000000, 0f);
    }

    /** 深灰渐变圆角矩形。 */
    public static GradientDrawable darkGradient(Context c, float radiusDp) {
        // Goes from top to bottom, from a slightly lighter dark tone into PRIMARY.
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF232427, PRIMARY});
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** 白底描边 Drawable。 */
    public static GradientDrawable outline(Context c, float radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(c, radiusDp));
        g.setColor(CARD);
        // The stroke width is truncated to whole pixels; at density 1.5, 1 dp becomes 1 px.
        g.setStroke((int) dp(c, 1), 0xFFE3E5E8);
        return g;
    }

    /** 纯填充圆角矩形 */
    public static GradientDrawable round(Context c, float radiusDp, int fillColor) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.RECTANGLE);
        g.setCornerRadius(dp(c, radiusDp));
        g.setColor(fillColor);
        return g;
    }

    /** 给 View 加一个跟随圆角的阴影。 */
    public static void elevation(View v, float radiusDp, float depthDp) {
        // Sets only the rounded outline and elevation and leaves the background as it is; the
        // radius is clamped as in glass().
        float r = dp(v.getContext(), radiusDp);
        v.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline o) {
                float rr = Math.min(r, Math.min(view.getWidth(), view.getHeight()) / 2f);
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), rr);
            }
        });
        v.setElevation(dp(v.getContext(), depthDp));
    }

    /** 小色块圆点 */
    public static GradientDrawable dot(Context c, float sizeDp, int color) {
        GradientDrawable g = new GradientDrawable();
        g.setShape(GradientDrawable.OVAL);
        // setSize gives the oval an intrinsic size, which is used when the drawable is shown
        // without explicit bounds.
        g.setSize((int) dp(c, sizeDp), (int) dp(c, sizeDp));
        g.setColor(color);
        return g;
    }

    // =====================================================================
    // 核心绘制类：液态玻璃
    // =====================================================================
    public static class GlassDrawable extends Drawable {
        /**
         * Corner radius in pixels as passed in; draw() clamps it on each frame to half the smaller
         * side.
         */
        private final float radius;
        private final int topColor, bottomColor, edgeColor;
        private final boolean highlight;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * In pixels, not dp, so the border stays 1.2 px at any density.
         */
        private final float edgeWidth = 1.2f;

        public GlassDrawable(float radius, int topColor, int bottomColor, int edgeColor, boolean highlight) {
            this.radius = radius;
            this.topColor = topColor;
            this.bottomColor = bottomColor;
            this.edgeColor = edgeColor;
            this.highlight = highlight;
        }

        /**
         * All three layers share one Paint, so each layer resets the style, alpha or shader that
         * the previous layer left.
         */
        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            r.set(b);
            // Example: radius 40 on 200x60 bounds becomes 30, which turns the short sides into
            // full semicircles.
            float rx = Math.min(radius, Math.min(r.width(), r.height()) / 2f);

            // 1) 主体渐变（玻璃色彩）
            p.setStyle(Paint.Style.FILL);
            p.setAlpha(255); // 渐变受画笔alpha调制：复原上次描边留下的边缘色alpha
            // With glassCard's border color, the alpha left from the previous frame is 0x14 of
            // 0xFF, which would draw the fill at about 8% opacity.
            p.setShader(new LinearGradient(r.left, r.top, r.right, r.bottom,
                    topColor, bottomColor, Shader.TileMode.CLAMP));
            c.drawRoundRect(r, rx, rx, p);
            p.setShader(null);

            // 2) 顶部高光 —— 仅在指定时绘制
            if (highlight) {
                // A vertical gradient from 40% white at the top to transparent at mid-height;
                // CLAMP keeps the lower half fully transparent.
                p.setShader(new LinearGradient(0, r.top, 0, r.top + r.height() * 0.5f,
                        0x66FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
                c.drawRoundRect(r, rx, rx, p);
                p.setShader(null);
            }

            // 3) 边缘描边 —— 玻璃厚度反光
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(edgeWidth);
            p.setColor(edgeColor);
            RectF inset = new RectF(r);
            // A stroke is centered on its path, so insetting by half its width keeps the whole 1.2
            // px border inside the bounds.
            inset.inset(edgeWidth / 2f, edgeWidth / 2f);
            c.drawRoundRect(inset, rx, rx, p);

            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Alpha and color filter requests are ignored and do not change what draw() paints.
         */
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter c) { }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /** 供阴影裁切使用 */
        @Override
        public void getOutline(Outline o) {
            // A rounded outline over the full bounds, using the stored radius.
            o.setRoundRect(getBounds(), radius);
        }
    }
}
