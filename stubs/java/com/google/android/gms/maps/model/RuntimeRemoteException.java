// Stands in for Google Maps' com.google.android.gms.maps.model.RuntimeRemoteException: the
// unchecked wrapper of a RemoteException from a map object.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {

    public RuntimeRemoteException(RemoteException e) {
        super(e);
    }
}
