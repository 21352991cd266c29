/*
 * Generates one launcher script per command properties file by filling placeholders in a shell
 * template read from the plugin's classpath. The Maven entry point loads the template text once
 * and creates the output directory if needed. It then hands each qualifying properties file, with
 * that text, to the per-command builder. The builder substitutes the command class, home variable,
 * Java version and three optional values, where a setting in the file wins over the plugin-level
 * one. A command whose name matches a file in the custom scripts directory produces no output.
 */
package edu.fenmeno.cli.maven;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "build_scripts", defaultPhase = LifecyclePhase.GENERATE_RESOURCES)
public class BuildScriptsPlugin extends AbstractMojo {

  //
  // Input parameters
  // ----------------
  @Parameter(required = true)
  private String envHomeVariable;

  /**
   * Both version numbers are written into the template as plain text via toString, so the defaults
   * yield "1" and "6".
   */
  @Parameter(defaultValue = "1")
  private Integer majorJavaVersion;

  @Parameter(defaultValue = "6")
  private Integer minorJavaVersion;

  @Parameter
  private String jvmOpts;
  
  @Parameter(defaultValue = "src/main/resources/cli")
  private File cmdPropsDir;
  
  @Parameter(defaultValue = "/build/template.sh")
  private String classpathToScriptTemplate;

  @Parameter(required = true, defaultValue = "${project.build.directory}/scripts")
  private File scriptsOutputDir;
  
  @Parameter(required = true, defaultValue="${basedir}/src/main/scripts")
  private File customScriptsDir;

  //
  // Single-Value Overrides
  // ----------------------
  
  @Parameter
  private String startCommands;
  
  @Parameter
  private String endCommands;

  //
  // Maven Lifecycle
  // ---------------
  public void execute() throws MojoExecutionException {
    buildScripts();
  }

  //
  // Script-generation methods
  // -------------------------
  private void buildScripts() throws MojoExecutionException {
    // The path is resolved against this class's loader; the leading slash makes it absolute on the
    // classpath rather than relative to this package.
    InputStream inStream = BuildScriptsPlugin.class.getResourceAsStream(classpathToScriptTemplate);
    if (inStream == null) {
      throw new MojoExecutionException(String.format("Can't locate script template on classpath: %s",
          classpathToScriptTemplate));
    }

    if (!scriptsOutputDir.exists()) {
      getLog().info(String.format("Making script output directory: %s", scriptsOutputDir));
      scriptsOutputDir.mkdirs();
    }

    try {
      String template = IOUtils.toString(inStream);
      for (File propFile : getCommandPropertyFiles(cmdPropsDir)) {
        buildScript(propFile, template);
      }
    } catch (Exception e) {
      // Any failure, including one from a single properties file, aborts the whole goal, and
      // scripts already written by earlier iterations stay on disk.
      throw new MojoExecutionException(e.getMessage(), e);
    }
  }

  private void buildScript(File cmdPropFile, String cmdTemplate)
      throws FileNotFoundException, IOException {
    Properties props = new Properties();
    props.load(new FileReader(cmdPropFile));

    String commandClass = props.getProperty("command.class");
    String commandName = props.getProperty("command.name");
    
    // The command name doubles as the file name to look for here and as the generated script's
    // file name below.
    if (customScriptsDir.exists()) {
      File customScript = new File(customScriptsDir, commandName);
      if (customScript.exists()) {
        getLog().info(String.format("Detected a custom script %s", customScript.getAbsoluteFile()));
        getLog().info(String.format("Script %s will not be generated.", commandName));
        // if we've detected a custom script for this command then skip it
        return;
      }
    }

    String scriptContent = cmdTemplate;
    // String.replace swaps every literal occurrence of the placeholder, with no regex
    // interpretation of the braces or dollar sign.
    scriptContent = scriptContent.replace("${command.class}", commandClass);
    scriptContent = scriptContent.replace("${home.env.var}", envHomeVariable);
    scriptContent = scriptContent.replace("${java.major.version}", majorJavaVersion.toString());
    scriptContent = scriptContent.replace("${java.minor.version}", minorJavaVersion.toString());
    scriptContent = scriptContent.replace("${jvm.opts}", getPropertyValue(props, "jvm.opts", jvmOpts));
    scriptContent = scriptContent.replace("${start.commands}", getPropertyValue(props, "start.commands", startCommands));
    scriptContent = scriptContent.replace("${end.commands}", getPropertyValue(props, "end.commands", endCommands));

    File script = new File(scriptsOutputDir, commandName);
    FileUtils.write(script, scriptContent);
    // Passing false for ownerOnly requests execute permission for every user, not just the owner.
    script.setExecutable(true, false);
    getLog().info(String.format("Built script %s", script.getAbsolutePath()));

  }
  
  /**
   * A key present in the file wins even when its value is blank. For example, "jvm.opts=" with a
   * global "-Xmx1g" yields "". With no key and a null global the result is also "", and any result
   * is trimmed.
   */
  private String getPropertyValue(Properties cmdProps, String cmdPropName, String globalDefault) {
    String value = "";
    if(cmdProps.containsKey(cmdPropName)) {
      value = cmdProps.getProperty(cmdPropName);
    } else if(globalDefault != null) {
      value = globalDefault;
    }
    value = value.trim();
    return value;
  }

  private File[] getCommandPropertyFiles(File folder) throws MojoExecutionException {
    if (!folder.exists()) {
      String mesg = String.format("Invalid command properties directory: %s", folder.getAbsolutePath());
      throw new MojoExecutionException(mesg);
    }
    List<File> list = new ArrayList<>();

    // Only regular files ending in .properties are kept, and the name Global.properties is
    // excluded. The order is whatever listFiles returns, so the generation order is not defined.
    for(File f : folder.listFiles()) {
      // consider only .properties files, excluding Global.properties
      if(f.isFile() && f.getName().endsWith(".properties") &&
         !f.getName().equals("Global.properties")) {
        list.add(f);
      }
    }
    return list.toArray(new File[0]);
  }
  
}
