/*
 * Finds connector classes by simple name in ControlConnector's own package. hasConnector only
 * tests whether such a class loads, and getConnector builds one through its single-argument
 * Context constructor.
 */
package com.garrirex.retro8;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;

public class ControlConnector {
	
	static Connector getConnector(Context c, String name)
			throws ClassNotFoundException, IllegalAccessException,
			InstantiationException, NoSuchMethodException,
			InvocationTargetException {
		// For example, name "X" resolves to com.garrirex.retro8.X; a class that is no Connector
		// fails this cast with ClassCastException.
		return (Connector) Class.forName(ControlConnector.class.getPackage().getName() + "." + name).getConstructor(Context.class).newInstance(c);
	}

	static boolean hasConnector(String name) {
		try {
			Class.forName(ControlConnector.class.getPackage().getName() + "." + name);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}


}
