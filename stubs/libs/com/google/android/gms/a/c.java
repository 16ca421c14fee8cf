// Stand-in for the object-wrapper binder interface of Google Play services, which no registry
// serves under this name. Written from com/google/android/gms/plus/a/a.java, which sends such
// wrappers through a binder: c.a is the stub a wrapper extends, and c.a.a(IBinder) turns a binder
// read from a parcel back into the wrapper itself (same process) or into a proxy of it.
package com.google.android.gms.a;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface c extends IInterface {

    abstract class a extends Binder implements c {

        private static final String DESCRIPTOR = "com.google.android.gms.a.c";

        public a() {
            attachInterface(this, DESCRIPTOR);
        }

        public static c a(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof c) {
                return (c) local;
            }
            return new b(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** The proxy of a wrapper that lives in another process. */
        private static class b implements c {

            private final IBinder binder;

            b(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        }
    }
}
