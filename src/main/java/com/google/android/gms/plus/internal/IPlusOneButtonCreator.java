/*
 * Defines a two-method Binder interface that creates a plus-one button object in another process,
 * with a serving side and a calling side. Stub.asInterface turns an IBinder into an object callers
 * can use. Proxy writes the arguments into a Parcel, sends them with transact and reads back an
 * IObjectWrapper. On the serving side Stub.onTransact reads the same fields and calls the
 * implementation's method. The two overloads differ only in their last argument: an int for code 1
 * and a String for code 2.
 */
package com.google.android.gms.plus.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.dynamic.IObjectWrapper;

/**
 * Binder contract for "com.google.android.gms.plus.internal.IPlusOneButtonCreator". Stub and proxy
 * must agree on the descriptor, on transaction codes 1 and 2, and on the field order of each call.
 */
public interface IPlusOneButtonCreator extends IInterface
{
    /**
     * Sent as transaction code 1, with the last argument as an int.
     */
    IObjectWrapper newPlusOneButton(final IObjectWrapper wrapper, final int firstValue, final int secondValue, final String text, final int thirdValue) throws RemoteException;
    
    /**
     * Sent as code 2. At the call site the static type of the last argument picks this overload
     * and therefore the code.
     */
    IObjectWrapper newPlusOneButton(final IObjectWrapper wrapper, final int firstValue, final int secondValue, final String text, final String secondText) throws RemoteException;
    
    /**
     * Implementations extend this class and provide both methods; the class dispatches incoming
     * transactions to them.
     */
    public abstract static class Stub extends Binder implements IPlusOneButtonCreator
    {
        /**
         * Returns null for a null binder. A same-process binder that already implements this
         * interface is returned as is; any other binder is wrapped in a proxy.
         */
        public static IPlusOneButtonCreator asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface gives a local object only for a binder that lives in this
            // process and was attached under this descriptor; a binder from another process gives
            // null.
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
            // The instanceof check rejects a local object attached under the same descriptor but
            // of another type.
            if (queryLocalInterface != null && queryLocalInterface instanceof IPlusOneButtonCreator) {
                return (IPlusOneButtonCreator)queryLocalInterface;
            }
            // Any other binder is reached through parcels on every call.
            return new Proxy(binder);
        }
        
        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            // Codes 1 and 2 must match the codes the proxy passes to transact for each overload.
            switch (code) {
                // Answers the framework's descriptor query with the same string that
                // enforceInterface checks.
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    return true;
                }
                case 1: {
                    // Rejects a parcel whose interface token differs. It runs before any field is
                    // read.
                    data.enforceInterface("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    // Java evaluates arguments left to right, so the reads follow the proxy's
                    // write order: binder, int, int, string, int.
                    final IObjectWrapper plusOneButton = this.newPlusOneButton(IObjectWrapper.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt(), data.readString(), data.readInt());
                    // The no-exception header goes before the result, because the proxy calls
                    // readException before it reads the binder.
                    reply.writeNoException();
                    // A null result is sent as a null binder.
                    reply.writeStrongBinder(plusOneButton != null ? plusOneButton.asBinder() : null);
                    // Returning true tells the binder that the code was handled.
                    return true;
                }
                // Handles the String overload. The check and the reply order are the same as for
                // code 1.
                case 2: {
                    data.enforceInterface("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    // Same layout as code 1, except the last field is read as a string.
                    final IObjectWrapper plusOneButtonByUrl = this.newPlusOneButton(IObjectWrapper.Stub.asInterface(data.readStrongBinder()), data.readInt(), data.readInt(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeStrongBinder(plusOneButtonByUrl != null ? plusOneButtonByUrl.asBinder() : null);
                    return true;
                }
                default: {
                    // Unknown codes fall through to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }
        
        /**
         * Client-side proxy. It marshals each call into a parcel and sends it to the remote
         * binder.
         */
        private static class Proxy implements IPlusOneButtonCreator
        {
            /**
             * The binder that every call is sent to; asBinder also returns it.
             */
            private IBinder remote;
            
            Proxy(final IBinder remote) {
                this.remote = remote;
            }
            
            @Override
            public IBinder asBinder() {
                // Returns the remote binder itself, so a proxy written into another parcel travels
                // as that binder.
                return this.remote;
            }
            
            @Override
            public IObjectWrapper newPlusOneButton(final IObjectWrapper wrapper, final int firstValue, final int secondValue, final String text, final int thirdValue) throws RemoteException {
                // Both parcels come from the pool. The finally block recycles them even when
                // transact or readException throws.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    // The token has to come first because enforceInterface reads it before any
                    // field.
                    data.writeInterfaceToken("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    // A null wrapper is written as a null binder, so the field count stays the
                    // same.
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    data.writeInt(firstValue);
                    data.writeInt(secondValue);
                    data.writeString(text);
                    data.writeInt(thirdValue);
                    // Flags 0 make this a blocking call that waits for the reply.
                    this.remote.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote, before the result is read.
                    reply.readException();
                    // The returned binder is turned into an IObjectWrapper by that interface's own
                    // asInterface.
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                }
                finally {
                    // Reply is recycled before data; once recycled, neither parcel may be used
                    // again.
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IObjectWrapper newPlusOneButton(final IObjectWrapper wrapper, final int firstValue, final int secondValue, final String text, final String secondText) throws RemoteException {
                // Same sequence as the int overload, sent with code 2.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.google.android.gms.plus.internal.IPlusOneButtonCreator");
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    data.writeInt(firstValue);
                    data.writeInt(secondValue);
                    data.writeString(text);
                    // The only field that differs from code 1: a String where the other overload
                    // writes an int.
                    data.writeString(secondText);
                    // Code 2 routes the call to the String case of onTransact.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return IObjectWrapper.Stub.asInterface(reply.readStrongBinder());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
