package com.velrovan.island;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void navSelect() {
        Application c = RuntimeEnvironment.getApplication();
        LiquidNavBar b = new LiquidNavBar(c, new String[]{"a", "b"});
        b.select(5, false);
        assertEquals(0, b.getSelectedIndex());
        assertEquals("Island", c.getString(com.velrovan.island5.R.string.app_name));
    }
}
