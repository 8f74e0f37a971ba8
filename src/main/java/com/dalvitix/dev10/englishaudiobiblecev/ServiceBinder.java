package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder handed to bound clients; it holds its service weakly so a client cannot leak it. */
public class ServiceBinder extends Binder {
	/**
	 * Clients must expect get() to return null once the service has been collected.
	 */
	public final WeakReference<Service> service;

	public ServiceBinder(Service service) {
		this.service = new WeakReference<>(service);
	}
}
