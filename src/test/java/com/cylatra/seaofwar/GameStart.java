/*
 * Single Robolectric test used as a command-line start. After the storage and the expansion file
 * are set up, the launcher intent is followed and the files under the resource path are listed.
 * Each line of the messages file is then sent or called in order, and any activity it starts is
 * followed.
 */
package com.cylatra.seaofwar;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on Robolectric's device, as the README says.
 * -Dobb=ZIP delivers ZIP as the main expansion file; -Dmessages=FILE has the engine send each
 * line of FILE, or call a Java method directly for a line "call [class, method, args…]";
 * -Dstorage=STATE sets the external storage state (default mounted).
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void run() throws Exception {
		Device.out = System.out;
		Device.mountStorage(System.getProperty("storage", Environment.MEDIA_MOUNTED));
		String obb = System.getProperty("obb", "");
		if (!obb.isEmpty()) {
			Device.deliverExpansionFile(new File(obb));
		}
		Activity last = Device.follow(Device.launcherIntent());
		// Files under <external storage>/<package> are listed only when that folder exists.
		File resPath = new File(Environment.getExternalStorageDirectory(), last.getPackageName());
		if (resPath.isDirectory()) {
			try (Stream<Path> files = Files.walk(resPath.toPath())) {
				files.filter(Files::isRegularFile).forEach(file -> System.out.println("file: " + file));
			}
		}
		String messages = System.getProperty("messages", "");
		if (!messages.isEmpty()) {
			for (String line : Files.readAllLines(new File(messages).toPath())) {
				if (line.startsWith("call ")) {
					call(last, line);
					Device.settle(last);
				} else if (!line.trim().isEmpty()) {
					Device.fromEngine(last, line);
				}
				// After each line, any activity it started is followed; the game is settled again
				// only if one was reached.
				if (Device.follow(Device.nextStarted()) != null) {
					Device.settle(last);
				}
			}
		}
	}

	/** The engine calls a method directly: a static one, or one of sharedInstance(); a Context parameter gets the game. */
	private static void call(Activity game, String line) throws Exception {
		// Drops "call " (5 characters); the rest is a JSON array of class name, method name, then
		// the arguments in order.
		JSONArray call = new JSONArray(line.substring(5));
		Class<?> type = Class.forName(call.getString(0));
		for (Method method : type.getMethods()) {
			if (method.getName().equals(call.getString(1))) {
				Class<?>[] params = method.getParameterTypes();
				Object[] args = new Object[params.length];
				for (int i = 0, next = 2; i < params.length; i++) {
					// A Context parameter takes no array item, boolean and int read their own
					// types, and any other type is read as a string; e.g.
					// ["com.IxteBex.SystemInfoMesage","getUUID"] calls getUUID on
					// sharedInstance().
					args[i] = Context.class.isAssignableFrom(params[i]) ? game
							: params[i] == boolean.class ? call.getBoolean(next++)
							: params[i] == int.class ? (Object) call.getInt(next++) : call.getString(next++);
				}
				// The first public method with that name is used; if none matches, nothing runs or
				// prints.
				Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getMethod("sharedInstance").invoke(null);
				System.out.println("engine " + line + " returned " + method.invoke(target, args));
				return;
			}
		}
	}
}
