package edu.fenmeno.cli;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A command started by {@link CommandRunner}: it gets its properties file, then the parsed command line.
 */
public interface CommandPlugin {

	void init(Properties props) throws Exception;

	void execute(CommandLine line, Options options) throws Exception;
}
