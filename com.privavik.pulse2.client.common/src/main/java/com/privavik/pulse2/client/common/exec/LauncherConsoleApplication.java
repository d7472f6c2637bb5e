package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.BadUpdateSiteException;
import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.DataFolderLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLauncherServices;
import com.privavik.pulse2.client.common.launcher.internal.DelegateLauncherProgressMonitor;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.state.AbstractState;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallClient;

/**
 * The client's start at a terminal: points the client at its server (the setting
 * {@link CommunicationsServices#SERVER_URL} of the client's properties), makes the launcher flow
 * over the data folder's environment and drives its states. Each state is printed with what it
 * shows and the choices it offers: its via… transitions and its own launch or uninstall action.
 * The user types a choice, then the values the chosen transition takes (a blueprint, profile,
 * update or scope is picked from those the state shows). The logs go to the data folder's logs.
 */
public class LauncherConsoleApplication implements IApplication {

	private final BufferedReader in;
	private final PrintStream out;
	private final Console console;

	public LauncherConsoleApplication() {
		this(new BufferedReader(new InputStreamReader(System.in)), System.out, System.console());
	}

	public LauncherConsoleApplication(BufferedReader in, PrintStream out, Console console) {
		this.in = in;
		this.out = out;
		this.console = console;
	}

	public Object start(IApplicationContext context) throws Exception {
		context.applicationRunning();
		logToDataFolder();
		String server = PulseClientProperties.getProperty(CommunicationsServices.SERVER_URL, System.getProperty(CommunicationsServices.SERVER_URL));
		if (server == null) {
			out.println("No server: set " + CommunicationsServices.SERVER_URL + " in " //$NON-NLS-1$
					+ PulseClientProperties.getFile());
			return Integer.valueOf(1);
		}
		URI serverURI = URI.create(server);
		connect(serverURI);
		ILocalEnvironment environment = new DataFolderLocalEnvironment(serverURI);
		run(LauncherFlowFactory.initialize(new HashMap<String, String>(), environment, new DefaultLauncherServices(environment),
				new SystemOverrideScope()));
		return IApplication.EXIT_OK;
	}

	public void stop() {
	}

	/**
	 * Sends the client's actions to the server.
	 */
	public static void connect(URI serverURI) throws IOException {
		CommunicationsServices.setActiveServerURI(serverURI);
		MaynstallActionServices.getInstance().setMaynstallClient(new MaynstallClient(new URL(serverURI.toString())));
	}

	private void logToDataFolder() throws IOException {
		File logs = PulseClientPaths.getInstance().getLogsDirectory();
		logs.mkdirs();
		Logger root = Logger.getLogger(""); //$NON-NLS-1$
		for (java.util.logging.Handler handler : root.getHandlers())
			root.removeHandler(handler);
		FileHandler file = new FileHandler(new File(logs, "client.log").getPath(), true); //$NON-NLS-1$
		file.setFormatter(new SimpleFormatter());
		root.addHandler(file);
	}

	/**
	 * Drives the flow from its first state until the input ends or the user quits.
	 */
	public void run(State state) throws IOException {
		while (state != null) {
			List<Method> choices = printState(state);
			String line = prompt("choice (number or name, quit to end)"); //$NON-NLS-1$
			if (line == null || "quit".equals(line)) //$NON-NLS-1$
				return;
			Method choice = find(choices, line);
			if (choice == null) {
				out.println("No such choice: " + line); //$NON-NLS-1$
				continue;
			}
			try {
				if (choice.getName().startsWith("via")) //$NON-NLS-1$
					state = follow(state, choice);
				else
					act(state, choice);
			} catch (InvocationTargetException e) {
				report(e.getCause());
			} catch (ReflectiveOperationException e) {
				report(e);
			}
		}
	}

	private List<Method> printState(State state) {
		out.println();
		out.println("== " + state.getClass().getSimpleName()); //$NON-NLS-1$
		for (Method getter : getters(state)) {
			try {
				Object value = getter.invoke(state);
				if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty()))
					out.println("  " + property(getter.getName()) + ": " + describe(value)); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (ReflectiveOperationException | RuntimeException e) {
				// a value the state cannot give now is left out
			}
		}
		List<Method> choices = new ArrayList<Method>();
		for (Method method : sorted(state.getClass().getMethods()))
			if (!Modifier.isStatic(method.getModifiers()) && isChoice(method.getName()) && !overloadedWithFewerParameters(state, method))
				choices.add(method);
		for (int i = 0; i < choices.size(); i++)
			out.println("  " + (i + 1) + ") " + choices.get(i).getName()); //$NON-NLS-1$ //$NON-NLS-2$
		return choices;
	}

	/** The getters of what a state shows, by name. */
	private static List<Method> getters(State state) {
		List<Method> getters = new ArrayList<Method>();
		for (Method method : sorted(state.getClass().getMethods()))
			if (method.getParameterCount() == 0 && !Modifier.isStatic(method.getModifiers()) && isGetter(method.getName())
					&& method.getDeclaringClass() != Object.class && method.getDeclaringClass() != AbstractState.class)
				getters.add(method);
		return getters;
	}

	/** viaContinueResolveBlueprint is not offered: it skips the enablement check, so it only follows a resolve that passed it. */
	private static boolean isChoice(String name) {
		return (name.startsWith("via") && !"viaContinueResolveBlueprint".equals(name)) || "launch".equals(name) || "uninstall".equals(name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	private static boolean isGetter(String name) {
		return (name.startsWith("get") && name.length() > 3) || (name.startsWith("is") && name.length() > 2); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String property(String getter) {
		return getter.substring(getter.startsWith("is") ? 2 : 3); //$NON-NLS-1$
	}

	/** Of a state's actions with one name, the one with the fewest parameters is offered. */
	private static boolean overloadedWithFewerParameters(State state, Method method) {
		for (Method other : state.getClass().getMethods())
			if (other.getName().equals(method.getName()) && other.getParameterCount() < method.getParameterCount())
				return true;
		return false;
	}

	private static List<Method> sorted(Method[] methods) {
		List<Method> list = new ArrayList<Method>(Arrays.asList(methods));
		list.sort(Comparator.comparing(Method::getName).thenComparing(Method::getParameterCount));
		return list;
	}

	private static Method find(List<Method> choices, String line) {
		try {
			int i = Integer.parseInt(line);
			return i >= 1 && i <= choices.size() ? choices.get(i - 1) : null;
		} catch (NumberFormatException e) {
			for (Method method : choices)
				if (method.getName().equals(line))
					return method;
			return null;
		}
	}

	/**
	 * Takes a transition: its values are asked for, then it runs; the state it leads to is the
	 * next one. A choice that gives no transition is refused; after a refused or failed transition
	 * the flow's current state is the next one.
	 */
	private State follow(State state, Method via) throws ReflectiveOperationException, IOException {
		Transition transition = (Transition) via.invoke(state, arguments(state, via));
		if (transition == null) {
			out.println("Refused: " + via.getName() + " leads nowhere from here"); //$NON-NLS-1$ //$NON-NLS-2$
			return state;
		}
		for (Method setter : sorted(transition.getClass().getMethods()))
			if (setter.getParameterCount() == 1 && isSetter(setter.getName()) && setter.getDeclaringClass() != Object.class)
				ask(state, transition, setter);
		try {
			State next = transition.transition(new TerminalMonitor());
			if (next == null) {
				out.println("The flow gives no next state."); //$NON-NLS-1$
				return state;
			}
			// a state the flow hands back without taking it into its history becomes the current one
			if (next.getPreviousState() == null && next instanceof AbstractState && !(next instanceof InitialState))
				((AbstractState) next).getFlow().initialize(next);
			return next;
		} catch (TransitionFailedException e) {
			printStatus("Refused", e.getStatus()); //$NON-NLS-1$
		} catch (ProvisioningPlanningException | BadUpdateSiteException | RuntimeException e) {
			report(e);
		}
		return ((AbstractState) state).getFlow().getCurrentState();
	}

	private static boolean isSetter(String name) {
		return (name.startsWith("set") || name.startsWith("add") || name.startsWith("remove")) && !"initOrigin".equals(name); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	/**
	 * Runs a state's own action (launch or uninstall) and prints its result.
	 */
	private void act(State state, Method action) throws ReflectiveOperationException, IOException {
		Object result = action.invoke(state, arguments(state, action));
		if (result instanceof IStatus)
			printStatus(action.getName(), (IStatus) result);
		else
			out.println(action.getName() + ": done"); //$NON-NLS-1$
	}

	private Object[] arguments(State state, Method method) throws IOException {
		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			if (types[i] == ILaunchProgressMonitor.class)
				args[i] = new DelegateLauncherProgressMonitor(new TerminalMonitor());
			else if (types[i] == IProgressMonitor.class)
				args[i] = new TerminalMonitor();
			else
				args[i] = value(state, method.getName() + " " + types[i].getSimpleName(), method.getGenericParameterTypes()[i], null); //$NON-NLS-1$
		}
		return args;
	}

	private void ask(State state, Transition transition, Method setter) throws ReflectiveOperationException, IOException {
		String name = setter.getName().substring(setter.getName().startsWith("remove") ? 6 : 3); //$NON-NLS-1$
		Object value = value(state, name, setter.getGenericParameterTypes()[0], defaultValue(state, name));
		if (value != null)
			setter.invoke(transition, value);
	}

	/**
	 * A value typed or picked for a parameter, or null to leave it unset. Texts and flags are
	 * typed; anything else is picked from what the state shows (and, for a profile, from the
	 * installed profiles); host callbacks are left unset.
	 */
	private Object value(State state, String name, Type generic, String defaultValue) throws IOException {
		Class<?> type = (Class<?>) (generic instanceof ParameterizedType ? ((ParameterizedType) generic).getRawType() : generic);
		if (type == String.class) {
			String line = name.toLowerCase().contains("password") ? password(name) : prompt(name + (defaultValue != null ? " [" + defaultValue + "]" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return line == null || line.isEmpty() ? defaultValue : line;
		}
		if (type == boolean.class || type == Boolean.class) {
			String line = prompt(name + " (y/n)"); //$NON-NLS-1$
			return line == null || line.isEmpty() ? null : Boolean.valueOf(line.startsWith("y")); //$NON-NLS-1$
		}
		if (type == int.class || type == Integer.class) {
			while (true) {
				String line = prompt(name);
				if (line == null || line.isEmpty())
					return null;
				try {
					return Integer.valueOf(line);
				} catch (NumberFormatException e) {
					out.println("Not a number: " + line); //$NON-NLS-1$
				}
			}
		}
		if (type == Set.class && generic instanceof ParameterizedType) {
			Type member = ((ParameterizedType) generic).getActualTypeArguments()[0];
			if (member == String.class) {
				String line = prompt(name + " (comma-separated)"); //$NON-NLS-1$
				return line == null || line.isEmpty() ? null : new LinkedHashSet<String>(Arrays.asList(line.split("\\s*,\\s*"))); //$NON-NLS-1$
			}
			List<Object> picked = member instanceof Class ? pickMany(name, shown(state, (Class<?>) member)) : null;
			return picked == null ? null : new LinkedHashSet<Object>(picked);
		}
		List<Object> candidates = type.isEnum() ? new ArrayList<Object>(Arrays.asList(type.getEnumConstants())) : shown(state, type);
		if (type == IProfile.class)
			candidates.addAll(installedProfiles());
		if (candidates.isEmpty())
			return null;
		return pickOne(name, candidates);
	}

	/** The default of a text: what the state shows under the same name (for installDirectory its installDir). */
	private static String defaultValue(State state, String name) {
		for (Method getter : getters(state)) {
			String shown = property(getter.getName());
			if (shown.length() >= 4 && (name.startsWith(shown) || shown.startsWith(name))) {
				try {
					Object value = getter.invoke(state);
					if (value instanceof File)
						return ((File) value).getAbsolutePath();
					if (value instanceof String)
						return (String) value;
				} catch (ReflectiveOperationException | RuntimeException e) {
					// no default
				}
			}
		}
		return null;
	}

	/** What the state shows of a type: its values and the members of its collections and maps. */
	private static List<Object> shown(State state, Class<?> type) {
		Set<Object> found = new LinkedHashSet<Object>();
		for (Method getter : getters(state)) {
			try {
				collect(getter.invoke(state), type, found);
			} catch (ReflectiveOperationException | RuntimeException e) {
				// nothing to pick from there
			}
		}
		return new ArrayList<Object>(found);
	}

	private static void collect(Object value, Class<?> type, Set<Object> found) {
		if (value instanceof Collection)
			for (Object member : (Collection<?>) value)
				collect(member, type, found);
		else if (value instanceof Map)
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				collect(entry.getKey(), type, found);
				collect(entry.getValue(), type, found);
			}
		else if (value instanceof Object[])
			for (Object member : (Object[]) value)
				collect(member, type, found);
		else if (type.isInstance(value))
			found.add(value);
	}

	private static List<IProfile> installedProfiles() {
		List<IProfile> profiles = new ArrayList<IProfile>();
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		if (registry != null)
			for (IProfile profile : registry.getProfiles())
				if ("true".equals(profile.getProperty("pulse.profile"))) //$NON-NLS-1$ //$NON-NLS-2$
					profiles.add(profile);
		return profiles;
	}

	private Object pickOne(String name, List<Object> candidates) throws IOException {
		printNumbered(name, candidates);
		String line = prompt(name + " (number, empty for none)"); //$NON-NLS-1$
		try {
			int i = line == null || line.isEmpty() ? 0 : Integer.parseInt(line);
			return i >= 1 && i <= candidates.size() ? candidates.get(i - 1) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void printNumbered(String name, List<Object> candidates) {
		out.println("  " + name + ":"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < candidates.size(); i++)
			out.println("    " + (i + 1) + ") " + describe(candidates.get(i))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Null when there is nothing to pick from; else the members picked (all by default). */
	private List<Object> pickMany(String name, List<Object> candidates) throws IOException {
		if (candidates.isEmpty())
			return null;
		printNumbered(name, candidates);
		String line = prompt(name + " (numbers, empty for all)"); //$NON-NLS-1$
		if (line == null || line.isEmpty())
			return candidates;
		List<Object> picked = new ArrayList<Object>();
		for (String number : line.split("[\\s,]+")) //$NON-NLS-1$
			try {
				picked.add(candidates.get(Integer.parseInt(number) - 1));
			} catch (RuntimeException e) {
				out.println("No such number: " + number); //$NON-NLS-1$
			}
		return picked;
	}

	private String prompt(String question) throws IOException {
		out.print(question + "> "); //$NON-NLS-1$
		out.flush();
		String line = in.readLine();
		return line == null ? null : line.trim();
	}

	private String password(String question) throws IOException {
		if (console == null)
			return prompt(question);
		char[] typed = console.readPassword("%s> ", question); //$NON-NLS-1$
		return typed == null ? null : new String(typed);
	}

	static String describe(Object value) {
		if (value instanceof ClientBlueprint) {
			ClientBlueprint blueprint = (ClientBlueprint) value;
			return blueprint.getPrimaryID() + " \"" + blueprint.getBranding().getTitle() + "\"" + (blueprint.isInstalled() ? " (installed)" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		if (value instanceof IProfile)
			return ((IProfile) value).getProfileId() + " in " + ((IProfile) value).getProperty(IProfile.PROP_INSTALL_FOLDER); //$NON-NLS-1$
		if (value instanceof File)
			return ((File) value).getAbsolutePath();
		if (value instanceof LauncherProvisioningPlan)
			return "operation " + ((LauncherProvisioningPlan) value).getOperation(); //$NON-NLS-1$
		if (value instanceof IStatus)
			return ((IStatus) value).getMessage();
		if (value instanceof Collection) {
			StringBuilder sb = new StringBuilder();
			for (Object member : (Collection<?>) value)
				sb.append("\n    - ").append(describe(member)); //$NON-NLS-1$
			return sb.toString();
		}
		try {
			if (value.getClass().getMethod("toString").getDeclaringClass() == Object.class) //$NON-NLS-1$
				return value.getClass().getSimpleName();
		} catch (NoSuchMethodException e) {
			// every object has one
		}
		return String.valueOf(value);
	}

	private void printStatus(String what, IStatus status) {
		out.println(what + ": " + (status.isOK() ? "OK" : status.getMessage())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		for (IStatus child : status.getChildren())
			if (!child.isOK())
				out.println("  " + child.getMessage()); //$NON-NLS-1$
		if (status.getException() != null && status.getException().getMessage() != null
				&& !status.getException().getMessage().equals(status.getMessage()))
			out.println("  " + status.getException().getMessage()); //$NON-NLS-1$
	}

	private void report(Throwable e) {
		Logger.getLogger(LauncherConsoleApplication.class.getName()).log(java.util.logging.Level.WARNING, "Choice failed", e); //$NON-NLS-1$
		out.println("Failed: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName())); //$NON-NLS-1$
	}

	/**
	 * Prints the tasks of a long-running transition or action as they begin.
	 */
	private final class TerminalMonitor extends NullProgressMonitor {
		private String last;

		public void beginTask(String name, int totalWork) {
			show(name);
		}

		public void setTaskName(String name) {
			show(name);
		}

		public void subTask(String name) {
			show(name);
		}

		private void show(String name) {
			if (name != null && name.length() > 0 && !name.equals(last)) {
				out.println("  ... " + name); //$NON-NLS-1$
				last = name;
			}
		}
	}
}
