package edu.fenmeno.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Starts a command: {@code CommandRunner <command class> [user arguments...]}.
 * <p>
 * The command's settings come from {@code /cli/<class simple name>.properties} on the classpath,
 * read after {@code /cli/Global.properties} when that exists. Besides {@code command.class},
 * {@code command.name} and the command's own values, it declares:
 * <ul>
 * <li>{@code command.args}: how the arguments after the options are shown in the usage line;</li>
 * <li>{@code command.description}: one line shown above the options;</li>
 * <li>{@code option.<short name>=<long name>|<value name>|<flags>|<description>}: one option each. An
 * empty value name makes a flag; flags are {@code required} and {@code repeat} (the option may be
 * given more than once).</li>
 * </ul>
 * Exit code 0 when the command succeeds, 1 when the command line is bad or the command fails.
 */
public class CommandRunner {

	public static void main(String[] args) {
		System.exit(run(args));
	}

	public static int run(String... args) {
		if (args.length == 0) {
			System.err.println("Usage: CommandRunner <command class> [arguments...]");
			return 1;
		}
		try {
			Class<?> commandClass = Class.forName(args[0]);
			Properties props = loadProperties(commandClass);
			Options options = buildOptions(props);
			String[] userArgs = new String[args.length - 1];
			System.arraycopy(args, 1, userArgs, 0, userArgs.length);

			if (Arrays.asList(userArgs).contains("-h") || Arrays.asList(userArgs).contains("--help")) {
				printUsage(props, options, new PrintWriter(System.out, true));
				return 0;
			}
			CommandLine line;
			try {
				line = new DefaultParser().parse(options, userArgs);
			} catch (ParseException e) {
				System.err.println("Error: " + e.getMessage());
				printUsage(props, options, new PrintWriter(System.err, true));
				return 1;
			}

			CommandPlugin command = (CommandPlugin) commandClass.getDeclaredConstructor().newInstance();
			command.init(props);
			command.execute(line, options);
			System.out.flush();
			return 0;
		} catch (Throwable t) {
			System.out.flush();
			System.err.println("Error: " + (t.getMessage() != null ? t.getMessage() : t.toString()));
			return 1;
		}
	}

	static Properties loadProperties(Class<?> commandClass) throws IOException {
		Properties props = new Properties();
		load(props, "/cli/Global.properties", false);
		load(props, "/cli/" + commandClass.getSimpleName() + ".properties", true);
		return props;
	}

	private static void load(Properties props, String resource, boolean required) throws IOException {
		try (InputStream in = CommandRunner.class.getResourceAsStream(resource)) {
			if (in == null) {
				if (required)
					throw new IOException("Missing command properties on the classpath: " + resource);
				return;
			}
			props.load(in);
		}
	}

	static Options buildOptions(Properties props) {
		Options options = new Options();
		for (String key : props.stringPropertyNames()) {
			if (!key.startsWith("option."))
				continue;
			String[] parts = props.getProperty(key).split("\\|", -1);
			String longName = parts[0].trim();
			String valueName = parts.length > 1 ? parts[1].trim() : "";
			String flags = parts.length > 2 ? parts[2] : "";
			String description = parts.length > 3 ? parts[3].trim() : "";
			Option.Builder option = Option.builder(key.substring("option.".length()))
					.desc(flags.contains("repeat") ? description + " (may be given more than once)" : description)
					.required(flags.contains("required"));
			if (!longName.isEmpty())
				option.longOpt(longName);
			if (!valueName.isEmpty())
				option.hasArg().argName(valueName);
			options.addOption(option.build());
		}
		if (!options.hasOption("h"))
			options.addOption("h", "help", false, "Print this help and exit.");
		return options;
	}

	private static void printUsage(Properties props, Options options, PrintWriter out) {
		String name = props.getProperty("command.name", "command");
		String syntax = name + " [options] " + props.getProperty("command.args", "");
		new HelpFormatter().printHelp(out, 100, syntax.trim(), props.getProperty("command.description"),
				options, 2, 4, null);
		out.flush();
	}
}
