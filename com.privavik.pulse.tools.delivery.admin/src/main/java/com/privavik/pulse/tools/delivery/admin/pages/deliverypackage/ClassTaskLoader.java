/*
 * Turns workspace task .class files into live classes. A file is matched to a single task
 * reference by a FileTaskProvider rooted at its parent folder. Its bytes are then defined under
 * the fixed ext package and instantiated to check that it is a Task. isValidWorkspaceTaskClass and
 * readClassName follow the same path: one answers yes or no, the other returns the task's title.
 * Failures are logged as warnings and become false, null or an empty string instead of being
 * thrown.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.google.eclipse.mechanic.IResourceTaskReference;
import com.google.eclipse.mechanic.Task;
import com.google.eclipse.mechanic.internal.FileTaskProvider;
import com.google.eclipse.mechanic.internal.Util;

import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;

public class ClassTaskLoader extends ClassLoader {

	private final String EXT_PATH = "com/google/eclipse/mechanic/ext";
	/**
	 * EXT_PACKAGE is the dotted form of EXT_PATH, so every task class is defined as
	 * com.google.eclipse.mechanic.ext plus its simple name.
	 */
	private final String EXT_PACKAGE = EXT_PATH.replace('/', '.');

	public ClassTaskLoader(ClassLoader parent) {
		super(parent);
	}

	public Class<?> classForTaskRef(IResourceTaskReference taskRef)
			throws ClassNotFoundException {

		try {
			String className = getClassName(taskRef);

			// The stream is closed in the finally block even when reading fails, and an empty file
			// yields null instead of a class.
			InputStream is = taskRef.newInputStream();
			byte bytes[];
			try {
				bytes = Util.readAll(is);
			} finally {
				is.close();
			}

			if (bytes.length == 0)
				return null;

			// Defining the same name twice in one loader throws a LinkageError; like any Throwable
			// here, it is logged and null is returned.
			Class<?> clazz = defineClass(className, bytes, 0, bytes.length);
			resolveClass(clazz);
			return clazz;
		} catch (Throwable th) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Unable to load the class for file " + taskRef.getPath(),
					th);
		}

		return null;
	}

	private String getClassName(IResourceTaskReference taskRef) {
		String className = taskRef.getName();
		// Example: a reference named Foo.class gives com.google.eclipse.mechanic.ext.Foo; a name
		// without .class makes substring throw, which the caller catches.
		int ix = className.indexOf(".class");
		return String.format("%s.%s", EXT_PACKAGE,
				className.substring(0, ix));
	}

	public boolean isValidWorkspaceTaskClass(File file) {
		if (file == null || !file.getName().endsWith(".class")) {
			return false;
		}

		try {
			FileTaskProvider taskProvider = new FileTaskProvider(new File(
					file.getParent()));
			List<IResourceTaskReference> refList = taskProvider
					.getTaskReferences(file.getName());
			// Exactly one reference must match the file name; zero or several are treated as
			// invalid.
			if (refList.size() != 1) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								MessageFormat
										.format("Unable to load the class: file {0} is not valid",
												file.getName()));
				return false;
			}

			Class<?> taskClazz = classForTaskRef(refList.get(0));
			if (taskClazz == null)
				return false;
			Object createdInstance = taskClazz.newInstance();
			if (!(createdInstance instanceof Task)) {
				return false;
			}
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to load the class", e);
			return false;
		}
		return true;
	}

	public String readClassName(File file) {
		try {
			FileTaskProvider taskProvider = new FileTaskProvider(new File(
					file.getParent()));
			List<IResourceTaskReference> refList = taskProvider
					.getTaskReferences(file.getName());
			if (refList.size() != 1) {
				DeliveryLog
						.io()
						.log(Level.WARNING,
								MessageFormat
										.format("Unable to load the class: file {0} is not valid",
												file.getName()));
				return "";
			}

			Class<?> taskClazz = classForTaskRef(refList.get(0));
			if (taskClazz == null)
				return "";
			Object createdInstance = taskClazz.newInstance();
			if (!(createdInstance instanceof Task)) {
				return "";
			}
			Task task = (Task) createdInstance;
			return task.getTitle();
		} catch (Exception e) {
			DeliveryLog.io().log(Level.WARNING, "Unable to load the class", e);
			return "";
		}
	}
}
