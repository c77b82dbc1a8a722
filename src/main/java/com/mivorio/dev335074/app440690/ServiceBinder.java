package com.mivorio.dev335074.app440690;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service returns from onBind: a ServiceConnection casts the IBinder to this and takes
 * the service from serviceRef. The reference is weak, so a binder the system still holds does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}
