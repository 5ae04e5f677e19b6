package com.dalvolio.pna;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Before
    public void host() {
        RobolectricHost.install();
    }

    @Test
    public void freshInstallOpensLogIn() throws Exception {
        RobolectricHost.launch(new Intent(RobolectricHost.app(), Splash.class));
        Activity next = RobolectricHost.nextActivity(5000);
        assertEquals(LogIn.class, next.getClass());
    }
}
