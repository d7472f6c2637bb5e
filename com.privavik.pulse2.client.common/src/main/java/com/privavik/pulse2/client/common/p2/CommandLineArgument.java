/*
 * Parses a JVM-style command line into argument objects. listFromString splits the text with a
 * regex into tokens separated by whitespace, which may contain quoted parts. fromString then
 * matches each token against known identifiers, tried longest first, and splits it into identifier
 * and trailing value. The classpath options signal that they need a parameter by throwing
 * ParameterRequiredException, and listFromString then attaches the next token as that parameter.
 */
package com.privavik.pulse2.client.common.p2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommandLineArgument {

	private final String identifier;

	private final String value;

	private String parameter;

	/**
	 * Returned for null or blank input; it is immutable, so callers cannot add to it.
	 */
	private static final List<CommandLineArgument> EMPTY_ARGUMENTS = Collections
			.<CommandLineArgument> emptyList();

	/**
	 * Regex to parse command lines to exclude whitespace and respecting double quotes or single quotes
	 */
	private static final Pattern commandLineRegex = Pattern
			.compile("((\"[^\"]*\")|('[^']*')|([^'\"\\s]+))+");

	/**
	 * The known command line argument identifiers, longest first so that the most specific prefix matches
	 */
	private static final SortedSet<String> KNOWN_IDENTIFIERS = new TreeSet<String>(new Comparator<String>() {

		// Longer strings sort first, so -Xbootclasspath/a: is tried before -Xbootclasspath: and
		// -X. Ties fall back to case-insensitive order, so identifiers differing only in case
		// would count as one entry.
		public int compare(String s1, String s2) {
			int l1 = s1.length();
			int l2 = s2.length();
			if (l1 != l2) {
				return l2 - l1;
			}
			return s1.compareToIgnoreCase(s2);
		}
	});
	/**
	 * Identifiers whose parameter comes from the following token, as in -cp lib.jar, rather than
	 * from text joined to the identifier.
	 */
	private static final Set<String> REQUIRE_A_PARAMETER = new HashSet<String>();
	static {
		KNOWN_IDENTIFIERS.addAll(Arrays.asList("-client", "-server", "-agentlib:", "-agentpath:", "-classpath",
				"-cp", "-D", "-enableassertions", "-ea", "-disableassertions", "-da", "-enablesystemassertions",
				"-esa", "-disablesystemassertions", "-dsa", "-jar", "-javaagent:", "-verbose:class", "-verbose:gc",
				"-verbose:jni", "-verbose", "-version", "-showversion", "-?", "-help", "-X", "-Xint", "-Xbatch",
				"-Xdebug", "-Xbootclasspath:", "-Xbootclasspath/a:", "-Xbootclasspath/p:", "-Xcheck:jni", "-Xfuture",
				"-Xnoclassgc", "-Xincgc", "-Xloggc:", "-Xms", "-Xmx", "-Xprof", "-Xrunhprof", "-Xr", "-Xss"));
		REQUIRE_A_PARAMETER.addAll(Arrays.asList("-cp", "-classpath"));
	}

	public CommandLineArgument(String identifier) {
		this(identifier, null);
	}

	public CommandLineArgument(String identifier, String value) {
		this.identifier = identifier;
		this.value = value;
	}

	public static List<CommandLineArgument> listFromString(String arguments) {
		if (arguments == null) {
			return EMPTY_ARGUMENTS;
		}
		arguments = arguments.trim();
		if (arguments.length() == 0) {
			return EMPTY_ARGUMENTS;
		}
		final List<String> segments = splitArguments(arguments);
		final List<CommandLineArgument> result = new ArrayList<CommandLineArgument>(segments.size());
		CommandLineArgument last = null;
		// Example: "-cp a.jar -Xmx512m" yields tokens -cp, a.jar and -Xmx512m. -cp throws, is held
		// in last, receives a.jar as its parameter and is added; then -Xmx512m becomes identifier
		// -Xmx with value 512m.
		for (String segment : segments) {
			if (segment.length() == 0) {
				// ignore
			} else if (last == null) {
				try {
					result.add(fromString(segment));
				} catch (ParameterRequiredException e) {
					last = e.getArg();
				}
			} else {
				last.setParameter(segment);
				result.add(last);
				last = null;
			}
		}
		// A parameter-taking option at the very end is still kept, with a null parameter.
		if (last != null) {
			result.add(last);
		}
		return result;

	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public String getParameter() {
		return parameter;
	}

	/**
	 * True only once setParameter has been given a non-null value.
	 */
	public boolean requiresAParameter() {
		if (parameter != null) {
			return true;
		}
		return false;
	}

	public static CommandLineArgument fromString(String argument) throws ParameterRequiredException {
		if (argument == null) {
			return null;
		}

		argument = argument.trim();
		if (argument.length() == 0) {
			return null;
		}

		// The first match in length order wins, so -Xmx512m matches -Xmx rather than -X, and
		// -Dfoo=bar gives identifier -D with value foo=bar.
		for (String identifier : KNOWN_IDENTIFIERS) {
			if (argument.startsWith(identifier)) {
				CommandLineArgument result = null;
				if (identifier.length() == argument.length()) {
					result = new CommandLineArgument(identifier);
				} else {
					result = new CommandLineArgument(identifier, argument.substring(identifier.length()));
				}
				if (REQUIRE_A_PARAMETER.contains(identifier)) {
					// The exception carries the argument already built; it may hold a value, since
					// -cpx gives value x.
					throw new ParameterRequiredException(result);
				}
				return result;
			}
		}
		// An unknown token keeps the whole text as its identifier with a null value, so toString
		// returns it unchanged.
		return new CommandLineArgument(argument);
	}

	/**
	 * Splits the arguments using the command line regex
	 */
	private static List<String> splitArguments(String args) {
		if (args == null) {
			return new ArrayList<String>(0);
		}
		args = args.trim();
		if (args.length() == 0) {
			return new ArrayList<String>(0);
		}

		final Matcher m = commandLineRegex.matcher(args);
		final List<String> result = new ArrayList<String>();
		// Each match joins unquoted non-space runs and quoted sections, so a"b c" stays one token
		// with its quotes kept. An unclosed quote character matches nothing and is dropped.
		while (m.find()) {
			result.add(m.group());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (obj instanceof CommandLineArgument) {
			final CommandLineArgument other = (CommandLineArgument) obj;

			// Equality and hashCode use only the identifier, so -Xmx512m equals -Xmx1g, and a set
			// keeps just one of them.
			return identifier.equals(other.identifier);

		}
		return false;
	}

	@Override
	public int hashCode() {
		return 11 * identifier.hashCode();
	}

	@Override
	public String toString() {
		if (value == null) {
			return identifier;
		}
		// Joins identifier and value with no separator, so -Xmx plus 512m gives -Xmx512m; the
		// parameter is not included.
		return new StringBuilder(String.valueOf(identifier)).append(value).toString();
	}
}
