/*
 * Checks that both newPlusOneButton overloads of IPlusOneButtonCreator survive a binder round
 * trip. asInterface wraps the stub in a proxy, and each call on the proxy is marshalled and
 * dispatched back to the matching overload on the stub. The stub's returned wrapper must then come
 * back as the same object. It runs under Robolectric with a plain Application in place of the
 * manifest's application class.
 */
package com.ellalia.android.ellalia;

import android.app.Application;
import android.os.IBinder;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.plus.internal.IPlusOneButtonCreator;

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
        final IObjectWrapper wrapper = new IObjectWrapper.Stub() { };
        final IObjectWrapper result = new IObjectWrapper.Stub() { };
        // Records each overload's arguments in call order, so the last assertion checks which
        // overload ran and that every argument crossed intact, including the int or String final
        // parameter.
        final List<List<Object>> calls = new ArrayList<List<Object>>();
        // The stub attaches no local interface, so asInterface wraps it in the proxy, which marshals.
        IPlusOneButtonCreator.Stub stub = new IPlusOneButtonCreator.Stub() {
            @Override
            public IObjectWrapper newPlusOneButton(IObjectWrapper w, int first, int second, String text, int third) {
                calls.add(Arrays.<Object>asList(w, first, second, text, third));
                return result;
            }

            @Override
            public IObjectWrapper newPlusOneButton(IObjectWrapper w, int first, int second, String text, String secondText) {
                calls.add(Arrays.<Object>asList(w, first, second, text, secondText));
                return result;
            }

            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        IPlusOneButtonCreator proxy = IPlusOneButtonCreator.Stub.asInterface(stub);
        // A distinct object here shows that the calls below really go through the marshalling
        // proxy.
        assertNotSame(stub, proxy);

        // assertSame needs the returned wrapper to come back as the very object the stub returned,
        // not as a fresh proxy around it.
        assertSame(result, proxy.newPlusOneButton(wrapper, 1, 2, "size", 3));
        assertSame(result, proxy.newPlusOneButton(wrapper, 4, 5, "url", "https://example.org/"));
        assertEquals(Arrays.asList(Arrays.<Object>asList(wrapper, 1, 2, "size", 3),
                Arrays.<Object>asList(wrapper, 4, 5, "url", "https://example.org/")), calls);
    }
}
