package geom;

public class AngleMath {

  /**
   * Adds two angles in radians and wraps the sum into [0, 2 * PI).
   */
  public static double addAngles(double a1, double a2) {
    // A single correction each way keeps the result in [0, 2 * PI) when both inputs already lie in
    // that range.
    double sum = a1 + a2;
    if (sum >= 2 * Math.PI)
      sum -= 2 * Math.PI;
    if (sum < 0)
      sum += 2 * Math.PI;
    return sum;
  }

  public static double add(double a1, double a2) { return addAngles(a1, a2); }

  public static double sumAngles(double a1, double a2) { return addAngles(a1, a2); }
  
}
