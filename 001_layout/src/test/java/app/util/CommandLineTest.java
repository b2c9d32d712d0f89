package app.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CommandLineTest
{
  @Test
  void optionsWithADefaultAFlagAndAnArgumentAreParsed()
  {
    CommandLine cl = new CommandLine();
    cl.setOption( "o", "default.txt" );
    cl.setOption( "s", "10" );
    cl.parse( new String[] { "-o", "out.txt", "-v", "in.graph" } );
    assertEquals( "out.txt", cl.getOption( "o" ) );
    // an option with a value not given on the line keeps its default
    assertEquals( "10", cl.getOption( "s" ) );
    assertTrue( cl.isFlagSet( "v" ) );
    assertFalse( cl.isFlagSet( "q" ) );
    assertEquals( "in.graph", cl.getArgument() );

    // an option with a value followed by another option gets no value
    cl.parse( new String[] { "-o", "-v" } );
    assertFalse( cl.hasOption( "o" ) );
    assertFalse( cl.hasArgument() );
  }
}
