package app.util;

import java.io.PrintStream;

/**
 * The debug logger of the library. A message carries a level (0 when none is given, higher is
 * more detailed) and is written only when its level is at most {@link #level}; by default
 * nothing is written. Errors are always written to System.err.
 */
public final class Log
{
  /** Highest level that is written; below 0 the logger is silent. */
  public static int level = -1;

  /** Where the messages go. */
  public static PrintStream out = System.out;

  private Log() { }

  /** Writes msg as one line, prefixed by the class of src (when src is given). */
  public static void log( Object src, int lvl, String msg )
  {
    if( lvl > level ) return;
    out.println( src == null ? msg : src.getClass().getName() + ": " + msg );
  }

  public static void log( Object src, String msg ) { log( src, 0, msg ); }
  public static void log( int lvl, String msg ) { log( null, lvl, msg ); }
  public static void log( Object msg ) { log( null, 0, String.valueOf( msg ) ); }
  public static void trace( Object src, int lvl, String msg ) { log( src, lvl, msg ); }
  public static void info( Object src, String msg ) { log( src, 0, msg ); }
  public static void debug( Object src, String msg ) { log( src, 0, msg ); }
  public static void check( Object src, String msg ) { log( src, 0, msg ); }
  public static void print( int lvl, String msg ) { log( null, lvl, msg ); }
  public static void println( Object msg ) { log( msg ); }
  public static void print( Object msg ) { log( msg ); }

  public static void error( String msg )
  {
    System.err.println( msg );
  }

  public static void report( Object msg ) { error( String.valueOf( msg ) ); }
}
