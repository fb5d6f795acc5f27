/*
 * Starts the MOGA controller's service connection. On Android versions above KitKat it binds the
 * service itself by reading the Controller's private fields mIsBound and mServiceConnection
 * through reflection, binding with an explicit component and then marking the controller as bound;
 * on older versions it calls the library's own init.
 */
package com.garrirex.retro8;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;

import java.lang.reflect.Field;
import java.util.List;

public class MogaHack {
	public static void init(Controller controller, Context context) {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			// Any missing field or reflection failure is caught and ends the attempt silently,
			// leaving the controller unbound.
			try {
				Class<?> controllerClass = controller.getClass();
				Field mIsBoundField = controllerClass.getDeclaredField("mIsBound");
				mIsBoundField.setAccessible(true);
				boolean mIsBound = mIsBoundField.getBoolean(controller);
				Field mServiceConnectionField = controllerClass.getDeclaredField("mServiceConnection");
				mServiceConnectionField.setAccessible(true);
				ServiceConnection mServiceConnection = (ServiceConnection) mServiceConnectionField.get(controller);
				// Binds only when the controller is not already bound and holds a connection
				// object to receive the callback.
				if (!mIsBound && mServiceConnection != null) {
					Intent i = new Intent(IControllerService.class.getName());
					List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(i, 0);
					if (intentServices != null && !intentServices.isEmpty()) {
						// Takes the first installed service that answers the controller-service
						// action; if none is found nothing is started or bound.
						ResolveInfo resolveInfo = intentServices.get(0);
						ServiceInfo serviceInfo = resolveInfo.serviceInfo;
						ComponentName component = new ComponentName(
								serviceInfo.packageName, serviceInfo.name);
						// The intent is made explicit with the resolved package and class name
						// before it is started and bound.
						i.setComponent(component);
						context.startService(i);
						context.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
						try {
							// Marks the controller as bound so code reading mIsBound sees the
							// binding done here.
							mIsBoundField.setBoolean(controller, true);
						} catch (IllegalAccessException e) {
						}
					}
				}
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			} catch (IllegalArgumentException e) {
			}
		} else {
			controller.init();
		}
	}
}
