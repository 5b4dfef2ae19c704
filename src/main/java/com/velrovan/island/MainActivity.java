package com.velrovan.island;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** 主界面：底栏切换 首页 / 资源 / 准星 / 我的，全部用代码搭建。 */
public class MainActivity extends Activity {
    interface Job { void run() throws Exception; }

    private final LinearLayout[] pages = new LinearLayout[4];
    private FrameLayout content;
    private LinearLayout homeBox, chipRow, fileBox, peiliaoBox;
    private TextView homeStatus, resStatus, mineStatus, cardState, updateInfo;
    private Button updateBtn;
    private JSONObject update;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = column();
        root.setBackgroundColor(GlassUi.PAGE);
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        for (int i = 0; i < 4; i++) {
            pages[i] = column();
            pages[i].setPadding(px(16), px(16), px(16), px(16));
            // 准星页不放进 ScrollView，免得拖动被滚动拦截
            if (i == 2) { content.addView(pages[i]); continue; }
            ScrollView sv = new ScrollView(this);
            sv.addView(pages[i]);
            content.addView(sv);
        }
        LiquidNavBar nav = new LiquidNavBar(this, new String[]{"首页", "资源", "准星", "我的"});
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(60));
        np.setMargins(px(16), px(6), px(16), px(16));
        root.addView(nav, np);
        nav.setOnItemSelectedListener(this::show);
        setContentView(root);
        buildHome(); buildRes(); buildCross(); buildMine();
        show(0);
        reload();
        checkToken();
    }

    private void show(int which) {
        for (int i = 0; i < 4; i++) content.getChildAt(i).setVisibility(i == which ? View.VISIBLE : View.GONE);
    }

    private void reload() { loadHome(); loadRes(); }

    // ==================== 首页 ====================
    private void buildHome() {
        text(pages[0], "首页", 22, GlassUi.TEXT);
        homeStatus = text(pages[0], "", 13, GlassUi.TEXT_SUB);
        homeBox = column();
        pages[0].addView(homeBox);
    }

    private void loadHome() {
        homeStatus.setText("加载中…");
        homeBox.removeAllViews();
        bg(homeStatus, () -> {
            JSONObject cfg = Api.appConfig(this), wf = Api.welfare(this);
            JSONArray ns = Api.notices(this);
            runOnUiThread(() -> {
                homeStatus.setText("");
                lines(card(homeBox), "应用配置", cfg);
                lines(card(homeBox), "福利统计", wf);
                for (int i = 0; i < ns.length(); i++) {
                    JSONObject n = ns.optJSONObject(i);
                    LinearLayout c = card(homeBox);
                    text(c, n.optString("title"), 16, GlassUi.TEXT);
                    text(c, n.optString("time"), 12, GlassUi.TEXT_FAINT);
                    text(c, n.optString("content"), 14, GlassUi.TEXT_SUB);
                }
            });
        });
    }

    private void lines(LinearLayout c, String title, JSONObject o) {
        text(c, title, 16, GlassUi.TEXT);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            text(c, k + "：" + o.opt(k), 14, GlassUi.TEXT_SUB);
        }
    }

    // ==================== 资源 ====================
    private void buildRes() {
        text(pages[1], "资源", 22, GlassUi.TEXT);
        resStatus = text(pages[1], "", 13, GlassUi.TEXT_SUB);
        HorizontalScrollView hs = new HorizontalScrollView(this);
        chipRow = new LinearLayout(this);
        hs.addView(chipRow);
        pages[1].addView(hs);
        fileBox = column();
        pages[1].addView(fileBox);
        text(pages[1], "配料", 18, GlassUi.TEXT);
        peiliaoBox = column();
        pages[1].addView(peiliaoBox);
    }

    private void loadRes() {
        resStatus.setText("加载中…");
        chipRow.removeAllViews(); fileBox.removeAllViews(); peiliaoBox.removeAllViews();
        bg(resStatus, () -> {
            JSONArray all = Api.fileList(this, ""), pl = Api.peiliao(this);
            runOnUiThread(() -> {
                resStatus.setText("");
                Set<String> types = new LinkedHashSet<>();
                types.add("");
                for (int i = 0; i < all.length(); i++) types.add(all.optJSONObject(i).optString("type"));
                for (String t : types) chip(t.isEmpty() ? "全部" : t, v -> listFiles(t));
                fill(fileBox, all, false);
                fill(peiliaoBox, pl, true);
            });
        });
    }

    private void listFiles(String type) {
        resStatus.setText("加载中…");
        bg(resStatus, () -> {
            JSONArray a = Api.fileList(this, type);
            runOnUiThread(() -> { resStatus.setText(""); fileBox.removeAllViews(); fill(fileBox, a, false); });
        });
    }

    private void fill(LinearLayout box, JSONArray a, boolean peiliao) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.optJSONObject(i);
            LinearLayout c = card(box);
            text(c, f.optString("name"), 15, GlassUi.TEXT);
            text(c, f.optLong("size") + " 字节", 12, GlassUi.TEXT_FAINT);
            c.setOnClickListener(v -> { if (peiliao) fetch(f); else download(f); });
        }
    }

    private void download(JSONObject f) {
        String name = f.optString("name");
        bg(resStatus, () -> {
            long n = Api.download(this, f.optString("path"), new File(getFilesDir(), "downloads/" + name), progress(resStatus));
            runOnUiThread(() -> resStatus.setText("已下载 " + name + "：" + n + " 字节"));
        });
    }

    private void fetch(JSONObject f) {
        String name = f.optString("name");
        bg(resStatus, () -> {
            byte[] data = Api.fetchBytes(this, f.optString("path"));
            File out = new File(getFilesDir(), "peiliao/" + name);
            out.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(out)) { o.write(data); }
            runOnUiThread(() -> resStatus.setText("已保存 " + name + "：" + data.length + " 字节"));
        });
    }

    // ==================== 准星 ====================
    private void buildCross() {
        SharedPreferences p = Api.prefs(this);
        text(pages[2], "准星", 22, GlassUi.TEXT);
        LinearLayout c = card(pages[2]);
        CrosshairPad pad = new CrosshairPad(this);
        c.addView(pad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(150)));
        TextView pos = text(c, "", 14, GlassUi.TEXT_SUB);
        int x = p.getInt("cross_x", 0), y = p.getInt("cross_y", 0);
        pad.setOffsets(x, y);
        pos.setText("X: " + x + "  Y: " + y);
        pad.setOnPositionChangedListener((nx, ny) -> {
            pos.setText("X: " + nx + "  Y: " + ny);
            p.edit().putInt("cross_x", nx).putInt("cross_y", ny).apply();
        });
        text(c, "大小", 14, GlassUi.TEXT);
        SeekBar sb = new SeekBar(this);
        sb.setMax(200);
        sb.setProgress(p.getInt("cross_size", 100));
        pad.setDotSizeDp(sb.getProgress());
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int v, boolean user) {
                pad.setDotSizeDp(v);
                p.edit().putInt("cross_size", v).apply();
            }
            public void onStartTrackingTouch(SeekBar s) { }
            public void onStopTrackingTouch(SeekBar s) { }
        });
        c.addView(sb);
        text(c, "颜色", 14, GlassUi.TEXT);
        LinearLayout row = new LinearLayout(this);
        c.addView(row);
        pad.setDotColor(p.getInt("cross_color", 0xFFFF0000));
        for (int col : new int[]{0xFFFF0000, 0xFF00C853, 0xFF2979FF, 0xFFFFAB00, 0xFF111214}) {
            View d = new View(this);
            d.setBackground(GlassUi.dot(this, 28, col));
            d.setOnClickListener(v -> { pad.setDotColor(col); p.edit().putInt("cross_color", col).apply(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px(28), px(28));
            lp.rightMargin = px(12);
            row.addView(d, lp);
        }
    }

    // ==================== 我的 ====================
    private void buildMine() {
        LinearLayout pg = pages[3];
        text(pg, "我的", 22, GlassUi.TEXT);
        mineStatus = text(pg, "", 13, GlassUi.TEXT_SUB);
        LinearLayout c = card(pg);
        text(c, "服务器地址", 15, GlassUi.TEXT);
        EditText base = field(c, Api.DEFAULT_BASE, Api.base(this));
        button(c, "保存", v -> {
            Api.setBase(this, base.getText().toString());
            base.setText(Api.base(this));
            mineStatus.setText("已保存");
            reload();
        });
        c = card(pg);
        text(c, "设备ID：" + Api.deviceId(this), 14, GlassUi.TEXT_SUB);
        text(c, "型号：" + Api.model(), 14, GlassUi.TEXT_SUB);
        text(c, "系统：" + Api.androidVer(), 14, GlassUi.TEXT_SUB);
        c = card(pg);
        cardState = text(c, "未激活", 15, GlassUi.TEXT);
        EditText card = field(c, "输入卡密", "");
        button(c, "验证", v -> {
            String k = card.getText().toString().trim();
            mineStatus.setText("验证中…");
            bg(mineStatus, () -> {
                JSONObject r = Api.verifyCard(this, k);
                Api.prefs(this).edit().putString("token", Api.data(r).optString("token")).apply();
                runOnUiThread(() -> { mineStatus.setText(Api.msg(r, "验证成功")); cardState.setText("已激活"); });
            });
        });
        c = card(pg);
        updateInfo = text(c, "", 14, GlassUi.TEXT_SUB);
        button(c, "检查更新", v -> checkUpdate());
        updateBtn = button(c, "下载更新", v -> downloadUpdate());
        updateBtn.setVisibility(View.GONE);
    }

    /** 启动时校验已保存的卡密令牌，被拒绝则清除。 */
    private void checkToken() {
        String t = Api.prefs(this).getString("token", "");
        if (t.isEmpty()) return;
        cardState.setText("校验中…");
        bg(mineStatus, () -> {
            boolean ok = Api.heartbeat(this, t);
            if (!ok) Api.prefs(this).edit().remove("token").apply();
            runOnUiThread(() -> cardState.setText(ok ? "已激活" : "授权已失效，请重新验证"));
        });
    }

    private void checkUpdate() {
        updateInfo.setText("检查中…");
        bg(updateInfo, () -> {
            int vc = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            JSONObject u = Api.checkUpdate(this, vc);
            runOnUiThread(() -> {
                update = u;
                boolean has = u.optBoolean("hasUpdate");
                updateInfo.setText(has ? "新版本 " + u.optString("versionName") + "（" + u.optString("sizeText") + "）\n"
                        + u.optString("notes") + "\n强制更新：" + (u.optBoolean("force") ? "是" : "否") : "已是最新版本");
                updateBtn.setVisibility(has ? View.VISIBLE : View.GONE);
            });
        });
    }

    private void downloadUpdate() {
        bg(updateInfo, () -> {
            long n = Api.download(this, update.optString("download"), new File(getFilesDir(), "update.apk"), progress(updateInfo));
            runOnUiThread(() -> updateInfo.setText("更新包已下载：" + n + " 字节"));
        });
    }

    // ==================== 工具 ====================
    /** 后台执行网络任务，失败时把异常消息显示在该页状态行。 */
    private void bg(TextView status, Job job) {
        new Thread(() -> {
            try { job.run(); }
            catch (Exception e) { runOnUiThread(() -> status.setText(String.valueOf(e.getMessage()))); }
        }).start();
    }

    private Api.Progress progress(TextView status) {
        return pct -> runOnUiThread(() -> status.setText("下载中 " + pct + "%"));
    }

    private int px(float dp) { return (int) GlassUi.dp(this, dp); }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private TextView text(ViewGroup parent, String s, float size, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setPadding(0, px(3), 0, px(3));
        parent.addView(t);
        return t;
    }

    private LinearLayout card(ViewGroup parent) {
        LinearLayout c = column();
        c.setPadding(px(14), px(10), px(14), px(10));
        GlassUi.glassCard(c, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = px(10);
        parent.addView(c, lp);
        return c;
    }

    private void chip(String s, View.OnClickListener l) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextColor(GlassUi.TEXT);
        t.setPadding(px(14), px(6), px(14), px(6));
        GlassUi.glassChip(t, 14);
        t.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, px(6), px(8), px(10));
        chipRow.addView(t, lp);
    }

    private Button button(ViewGroup parent, String s, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(s);
        b.setAllCaps(false);
        b.setTextColor(Color.WHITE);
        b.setBackground(GlassUi.darkGradient(this, 12));
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(44));
        lp.topMargin = px(8);
        parent.addView(b, lp);
        return b;
    }

    private EditText field(ViewGroup parent, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        e.setSingleLine(true);
        e.setTextColor(GlassUi.TEXT);
        e.setBackground(GlassUi.outline(this, 10));
        e.setPadding(px(12), px(8), px(12), px(8));
        parent.addView(e, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return e;
    }
}
