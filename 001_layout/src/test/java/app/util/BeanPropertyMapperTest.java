/*
 * Copies chosen bean properties into a map under their own keys and back again. Each value passes
 * through a converter that gets the value and a target type; here the map always holds strings.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BeanPropertyMapperTest
{
  public static class Box
  {
    private int width;
    private String name;

    public int getWidth() { return width; }
    public void setWidth( int width ) { this.width = width; }
    public String getName() { return name; }
    public void setName( String name ) { this.name = name; }
  }

  @Test
  void aBeanIsReadIntoAMapAndWrittenBack() throws Exception
  {
    BeanPropertyMapper mapper = new BeanPropertyMapper( Box.class );
    // Each call pairs a bean property name with the key it takes in the map.
    mapper.addProperty( "width", "box.width" );
    mapper.addProperty( "name", "box.name" );
    // map values are strings; bean values are converted to and from them by the property type
    EdgeRoute converter = ( value, type ) -> value == null ? null
      : type == String.class || type == Object.class ? value.toString()
      : type == int.class ? Integer.valueOf( (String) value ) : null;

    Box box = new Box();
    box.setWidth( 40 );
    box.setName( "a" );
    Map map = new HashMap();
    // Reading ignores the given type and always converts to String, so width 40 is stored as "40".
    mapper.readProperties( box, map, ( value, type ) -> converter.convert( value, String.class ) );
    assertEquals( Map.of( "box.width", "40", "box.name", "a" ), map );

    map.put( "box.width", "25" );
    Box copy = new Box();
    // Writing converts by the property type: "25" goes through the int.class branch to 25, and the
    // name stays a String.
    mapper.writeProperties( copy, map, converter );
    assertEquals( 25, copy.getWidth() );
    assertEquals( "a", copy.getName() );
  }
}
