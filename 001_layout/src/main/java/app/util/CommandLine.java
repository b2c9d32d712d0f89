package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used for parsing command line parameters.
 * The class provides methods to specify and to retrieve simple options and tests
 * for their presence or delivers their associated values.
 */
public class CommandLine {
  private final static Object sentinel = new Object();
  /**
   * A String value marks an option that takes a value, registered by setOption(); Boolean marks a
   * flag, also stored for unknown options.
   */
  private Map options; // String -> String or Boolean
  private String argument;

  /**
   * Creates a new command line object to keep the specified options.
   */
  public CommandLine() {
    options = new HashMap();
  }

  /**
   * This method parses an array of command line parameters.
   * It detects known options and the argument, where options
   * with a value are the ones specified with method <code>setOption()</code>.
   * @param args the command line arguments.
   */
  public void parse(String[] args)
  {
    // Reset first, so hasArgument() is false when no plain parameter is given; a later plain
    // parameter replaces an earlier one.
    this.argument = "";
    // Example: after setOption("o", "x"), parsing {"-o", "out.txt", "-v", "in"} gives o =
    // "out.txt", v = TRUE and argument "in".
    for (int i=0;i<args.length;i++) {
      String param = args[i];
      if (param.startsWith("-")) {
        String opt = param.substring(1);
        Object temp = options.get(opt);
        // A parsed flag is stored as TRUE even if disableFlag() set it to FALSE before.
        if (! (temp instanceof String)) { // not known as option with value
          options.put(opt, Boolean.TRUE);
        } else {
          // check for argument
          i++;
          // As the last parameter the option keeps the value given to setOption().
          if (i < args.length) {
            String match = args[i];
            if (match.startsWith("-")) {
              // next parameter is an option, so this one has no value
              i--;
              options.put(opt, "");
            } else {
              options.put(opt, match);
            }
          }
        }
      } else {
        argument = param;
      }
    }
  }

  /**
   * Returns a map holding all specified options and
   * their values. The keys are the option names (strings)
   * and the map entries are either
   * instances of the wrapper class Boolean (if the option is
   * a simple option or unknown to this command line object)
   * or are strings (if the option has an argument).
   * @return a map which stores all known options
   */
  public Map getOptions() {
    // This is the live map, so changes by the caller affect later lookups.
    return options;
  }

  /**
   * Disables the specified simple option.
   * @param option name of the option which shall be disabled
   */
  public void disableFlag(String option) {
    options.put(option, Boolean.FALSE);
  }

  /**
   * Returns the given argument.
   * @return the last parameter that appeared on the
   * command line without being an option or an option's value
   */
  public String getArgument() {
    return argument;
  }

  /**
   * Sets the argument.
   * @param argument the argument
   */
  public void setArgument(String argument) {
    this.argument = argument;
  }

  /**
   * Returns whether an argument was specified.
   * @return whether an argument was specified
   */
  public boolean hasArgument() {
    return argument!=null && argument.length() > 0;
  }

  /**
   * Adds the given option to the command line.
   * @param option name of the option which shall be added
   * @param value value belonging to the specified option
   */
  public void setOption(String option, String value) {
    options.put(option, value);
  }

  /**
   * Checks whether the specified simple option was set
   * @param option name of the option (has to be a simple option)
   * @return <code>true</code> if the options was set on the command line
   */
  public boolean isFlagSet(String option) {
    Object temp = options.get(option);
    // False for missing options and for options holding a String value.
    return (temp instanceof Boolean) ? ((Boolean)temp).booleanValue() : false;
  }

  /**
   * Returns the value associated with the specified option.
   * The result is the empty string if the option was not set.
   * @param option name of the option
   * @return the option's value or the empty string if option was not used
   */
  public String getOption(String option) {
    Object temp = options.get(option);
    return (temp instanceof String) ? (String)temp : "";
  }

  /**
   * Returns whether the specified option (with argument) was set.
   * @param option name of the option (has to be an option with value)
   * @return <code>true</code> if the option was set on the command line
   */
  public boolean hasOption(String option) {
    // A non-empty value from setOption() counts as set even without parsing; an empty value counts
    // as not set.
    return !"".equals(getOption(option));
  }
}
