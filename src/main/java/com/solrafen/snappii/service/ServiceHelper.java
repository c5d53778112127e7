package com.solrafen.snappii.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the service helpers: keeps the listeners that hear service results.
 */
public class ServiceHelper {

	protected final List<ServiceCallbackListener> currentListeners = new CopyOnWriteArrayList<ServiceCallbackListener>();

	public void addListener(ServiceCallbackListener listener) {
		currentListeners.add(listener);
	}

	public void removeListener(ServiceCallbackListener listener) {
		currentListeners.remove(listener);
	}
}
