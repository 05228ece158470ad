package com.pelvovo.sholawatnissasabyanterbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a bound client casts to, to reach the service object behind it.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * Weak, so the binder does not keep the service alive. get() may return null.
	 */
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<>(service);
	}
}
