package app.util;

/**
 * Methods returning constant long values.
 */
class LongConstants
{
  /** Always returns 0L. */
  static long zero() { return 0L; }

  /** Always returns 0L. */
  static long zeroLong() { return 0L; }
}
