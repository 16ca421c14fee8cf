package com.ellalia.android.ellalia;

import android.app.Application;
import android.os.IBinder;

import com.google.android.gms.a.c;
import com.google.android.gms.plus.a.a;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlusOneBinderTest {

    @Test
    public void bothCallsGoThroughTheProxyToTheStubAndBringItsResultBack() throws Exception {
        final c wrapper = new c.a() { };
        final c result = new c.a() { };
        final List<List<Object>> calls = new ArrayList<List<Object>>();
        // The stub attaches no local interface, so a.a_2.a wraps it in the proxy, which marshals.
        a.a_2 stub = new a.a_2() {
            @Override
            public c a(c w, int first, int second, String text, int third) {
                calls.add(Arrays.<Object>asList(w, first, second, text, third));
                return result;
            }

            @Override
            public c a(c w, int first, int second, String text, String secondText) {
                calls.add(Arrays.<Object>asList(w, first, second, text, secondText));
                return result;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        a proxy = a.a_2.a(stub);
        assertNotSame(stub, proxy);

        assertSame(result, proxy.a(wrapper, 1, 2, "size", 3));
        assertSame(result, proxy.a(wrapper, 4, 5, "url", "https://example.org/"));
        assertEquals(Arrays.asList(Arrays.<Object>asList(wrapper, 1, 2, "size", 3),
                Arrays.<Object>asList(wrapper, 4, 5, "url", "https://example.org/")), calls);
    }
}
