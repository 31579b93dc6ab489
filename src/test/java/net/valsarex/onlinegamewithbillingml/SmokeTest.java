package net.valsarex.onlinegamewithbillingml;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ShadowLog.stream = System.out;
        ActivityController<ValsarexOnlineGameWithBillingMLActivity> c = Robolectric.buildActivity(ValsarexOnlineGameWithBillingMLActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(c.get().findViewById(R.id.main_menu));
    }
}
