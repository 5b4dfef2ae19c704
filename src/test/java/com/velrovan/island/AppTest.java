package com.velrovan.island;

import static com.velrovan.island.Launch.find;
import static com.velrovan.island.Launch.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** 每个功能一个测试：经由 MainActivity 的视图操作，对接 stubs/ 替身服务器。 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static String server;
    private final Application c = RuntimeEnvironment.getApplication();

    /** 在空闲回环端口上启动 README 里的同一替身服务器与数据。 */
    static String server() throws Exception {
        if (server != null) return server;
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiServer.java", "" + port, "stubs/data")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return server = "http://127.0.0.1:" + port;
    }

    @Before
    public void setUp() throws Exception { Api.setBase(c, server()); }

    private Activity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** 点击显示该文字的可点击视图（或其可点击的上层，如文件卡片）。 */
    private static void click(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()) && clickable(x) != null);
        clickable(v).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View clickable(View v) {
        while (!v.isClickable()) {
            if (!(v.getParent() instanceof View)) return null;
            v = (View) v.getParent();
        }
        return v;
    }

    private static EditText field(Activity a, String textOrHint) {
        return (EditText) find(a.getWindow().getDecorView(), x -> x instanceof EditText
                && (textOrHint.equals(((EditText) x).getText().toString()) || textOrHint.equals(String.valueOf(((EditText) x).getHint()))));
    }

    private static byte[] bytes(String stubFile) throws Exception { return Files.readAllBytes(Paths.get("stubs/data", stubFile)); }

    private byte[] saved(String name) throws Exception { return Files.readAllBytes(new File(c.getFilesDir(), name).toPath()); }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsConfigWelfareAndNotices() throws Exception {
        Activity a = start();
        String s = until(a, t -> t.contains("服务器维护"));
        assertTrue(s, s.contains("welcome：欢迎回来") && s.contains("totalUsers：5230")
                && s.contains("2026-12-10 02:00") && s.contains("12 月 12 日凌晨维护一小时。"));
        // 玻璃卡片第二次绘制时主体仍不透明
        View card = (View) find(a.getWindow().getDecorView(), x -> x instanceof TextView && "应用配置".equals(((TextView) x).getText().toString())).getParent();
        Bitmap bm = Bitmap.createBitmap(card.getWidth(), card.getHeight(), Bitmap.Config.ARGB_8888);
        card.draw(new Canvas(bm));
        bm.eraseColor(0);
        card.draw(new Canvas(bm));
        assertEquals(0xFF, Color.alpha(bm.getPixel(8, card.getHeight() / 2)));
    }

    @Test
    public void resourcesFilterDownloadAndFetchPeiliao() throws Exception {
        Activity a = start();
        click(a, "资源");
        String s = until(a, t -> t.contains("readme.txt"));
        assertTrue(s, s.contains("全部\nconfig\nscript\n") && s.contains("basic.cfg") && s.contains("31 字节"));
        click(a, "script");
        s = until(a, t -> !t.contains("basic.cfg"));
        assertTrue(s, !s.contains("basic.cfg") && s.contains("aim.lua"));
        click(a, "readme.txt");
        until(a, t -> t.contains("已下载 readme.txt：31 字节"));
        assertArrayEquals(bytes("files/script/readme.txt"), saved("downloads/readme.txt"));
        click(a, "salt.json");
        until(a, t -> t.contains("已保存 salt.json：27 字节"));
        assertArrayEquals(bytes("peiliao/salt.json"), saved("peiliao/salt.json"));
    }

    @Test
    public void crosshairDragSavedAndRestored() throws Exception {
        Activity a = start();
        click(a, "准星");
        CrosshairPad pad = (CrosshairPad) find(a.getWindow().getDecorView(), x -> x instanceof CrosshairPad);
        float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx * 1.5f, cy * 0.5f, 0));
        assertEquals(100, Api.prefs(c).getInt("cross_x", 0));
        assertEquals(-100, Api.prefs(c).getInt("cross_y", 0));
        Activity b = start();
        click(b, "准星");
        assertTrue(until(b, t -> t.contains("X: 100  Y: -100")).contains("X: 100  Y: -100"));
    }

    @Test
    public void serverAddressSavedAndPagesReload() throws Exception {
        Api.setBase(c, "http://127.0.0.1:1");
        Activity a = start();
        String s = until(a, t -> !t.contains("加载中…"));
        assertFalse(s, s.contains("服务器维护"));
        click(a, "我的");
        field(a, "http://127.0.0.1:1").setText("  " + server() + "/ ");
        click(a, "保存");
        assertEquals(server(), Api.base(c));
        assertNotNull(field(a, server()));
        click(a, "首页");
        assertTrue(until(a, t -> t.contains("服务器维护")).contains("服务器维护"));
    }

    @Test
    public void cardRefusedWithServerMessage() throws Exception {
        Activity a = start();
        click(a, "我的");
        field(a, "输入卡密").setText("CARD-0001");
        click(a, "验证");
        String s = until(a, t -> t.contains("已拒绝"));
        assertTrue(s, s.contains("卡密无效或设备未授权，已拒绝") && s.contains("未激活"));
        assertFalse(Api.prefs(c).contains("token"));
    }

    @Test
    public void storedTokenDroppedAfterRefusedHeartbeat() throws Exception {
        Api.prefs(c).edit().putString("token", "T-0001").apply();
        Activity a = start();
        click(a, "我的");
        assertTrue(until(a, t -> t.contains("授权已失效")).contains("授权已失效"));
        assertFalse(Api.prefs(c).contains("token"));
    }

    @Test
    public void updateShownAndDownloaded() throws Exception {
        Activity a = start();
        click(a, "我的");
        click(a, "检查更新");
        String s = until(a, t -> t.contains("新版本"));
        assertTrue(s, s.contains("新版本 1.1（0.01 MB）\n新增准星颜色与大小设置，修复下载进度显示。\n强制更新：否"));
        click(a, "下载更新");
        until(a, t -> t.contains("更新包已下载：6000 字节"));
        assertArrayEquals(bytes("update/island-24.apk"), saved("update.apk"));
    }
}
