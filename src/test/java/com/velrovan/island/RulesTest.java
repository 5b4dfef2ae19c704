package com.velrovan.island;

import static org.junit.Assert.*;

import android.app.Application;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 各功能所依赖的规则。 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application c = RuntimeEnvironment.getApplication();

    @Test
    public void baseTrimsSpacesAndSlashesAndDefaultsWhenBlank() {
        Api.prefs(c).edit().putString("api_base", "  http://h/app//  ").apply();
        assertEquals("http://h/app", Api.base(c));
        assertEquals("http://h/app/x", Api.url(c, "x"));
        Api.setBase(c, "   ");
        assertEquals(Api.DEFAULT_BASE, Api.base(c));
    }

    @Test
    public void resultOkMessageAndData() throws Exception {
        assertTrue(Api.isOk(new JSONObject("{\"ok\":true,\"code\":7}")));
        assertTrue(Api.isOk(new JSONObject("{\"code\":0}")));
        assertFalse(Api.isOk(new JSONObject("{\"ok\":false,\"code\":403}")));
        assertFalse(Api.isOk(new JSONObject("{}")));
        assertEquals("a", Api.msg(new JSONObject("{\"msg\":\"a\",\"message\":\"b\"}"), "d"));
        assertEquals("b", Api.msg(new JSONObject("{\"msg\":\"\",\"message\":\"b\"}"), "d"));
        assertEquals("d", Api.msg(new JSONObject("{}"), "d"));
        assertEquals(1, Api.data(new JSONObject("{\"data\":{\"x\":1}}")).getInt("x"));
        assertEquals(0, Api.data(new JSONObject("{\"data\":[1]}")).length());
    }

    @Test
    public void checkUpdateNormalisesLatest() throws Exception {
        String[] body = {"{\"code\":0,\"data\":{\"hasUpdate\":true,\"force\":true,\"latest\":{\"version\":\"2.0\",\"versionCode\":30,"
                + "\"url\":\"u.apk\",\"notes\":\"n\",\"md5\":\"m\",\"size\":3145728}}}"};
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] b = body[0].getBytes("UTF-8");
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        try {
            Api.setBase(c, "http://127.0.0.1:" + s.getAddress().getPort());
            assertEquals("{\"hasUpdate\":true,\"force\":true,\"versionName\":\"2.0\",\"versionCode\":30,\"download\":\"u.apk\","
                    + "\"notes\":\"n\",\"md5\":\"m\",\"sizeText\":\"3.00 MB\"}", Api.checkUpdate(c, 23).toString());
            body[0] = "{\"ok\":true,\"data\":{\"hasUpdate\":false}}";
            assertEquals("{\"hasUpdate\":false,\"force\":false}", Api.checkUpdate(c, 23).toString());
        } finally { s.stop(0); }
    }

    @Test
    public void httpsNeverFallsBackToPlainHttp() throws Exception {
        Api.setBase(c, AppTest.server().replace("http://", "https://"));
        try { Api.appConfig(c); fail("请求降为明文http"); } catch (Exception expected) { }
        File d = new File(c.getFilesDir(), "basic.cfg");
        try { Api.download(c, "/files/config/basic.cfg", d, null); fail("下载降为明文http"); } catch (Exception expected) { }
        assertFalse(d.exists());
    }

    @Test
    public void navSelectChecksRangeSkipsReselectAndPlacesIndicatorOnResize() {
        LiquidNavBar b = new LiquidNavBar(c, new String[]{"a", "b", "c", "d"});
        List<Integer> told = new ArrayList<>();
        b.setOnItemSelectedListener(told::add);
        b.select(-1, true);
        b.select(4, true);
        assertEquals(0, b.getSelectedIndex());
        b.select(2, true);
        b.select(2, true);
        assertEquals(Arrays.asList(2), told);
        b.layout(0, 0, 412, 60);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) b.getChildAt(0).getLayoutParams();
        // 每段 (412-12)/4=100：左边 6 + 2*100 + 4，宽 100-8
        assertEquals(210, p.leftMargin);
        assertEquals(92, p.width);
    }

    @Test
    public void padMapsTouchFromCentreAndClamps() {
        CrosshairPad pad = new CrosshairPad(c);
        int[] got = new int[2];
        pad.setOnPositionChangedListener((x, y) -> { got[0] = x; got[1] = y; });
        pad.layout(0, 0, 400, 200);
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 50, 0));
        assertArrayEquals(new int[]{100, -100}, got);
        pad.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 900, -300, 0));
        assertArrayEquals(new int[]{200, -200}, got);
    }
}
