package com.brameno.btskaraokealbum;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service. It keeps the service only weakly, so a client that holds
 * the binder longer than the service lives gets null.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> service;

	public ServiceBinder(T service)
	{
		this.service = new WeakReference<T>(service);
	}
}
