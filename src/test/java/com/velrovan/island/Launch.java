package com.velrovan.island;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * 启动器（宿主部分）：在 Robolectric 中启动 MainActivity，等首页加载完，打印可见文字并截图到 target/launch.png。
 * 先启动替身服务器 java stubs/ApiServer.java 8080 stubs/data &，再 mvn -q test -Dtest=Launch -Dapi=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        String api = System.getProperty("api");
        // 与“我的”页保存服务器地址的方式相同
        if (api != null) Api.setBase(RuntimeEnvironment.getApplication(), api);
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(until(a, t -> !t.contains("加载中…")));
        View root = a.getWindow().getDecorView();
        Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bm));
        try (FileOutputStream o = new FileOutputStream("target/launch.png")) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    /** 空转主线程直到可见文字满足条件（最多约 10 秒），返回可见文字。 */
    static String until(Activity a, Predicate<String> ok) throws InterruptedException {
        String t = texts(a.getWindow().getDecorView());
        for (int i = 0; i < 200 && !ok.test(t); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            t = texts(a.getWindow().getDecorView());
        }
        return t;
    }

    static String texts(View v) {
        if (!v.isShown()) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static View find(View v, Predicate<View> ok) {
        if (v.isShown() && ok.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), ok);
            if (f != null) return f;
        }
        return null;
    }
}
