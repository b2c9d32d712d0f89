package layout.organic2;

/**
 * Auxiliary functions mainly for the force laws.
 */
class MathUtil
{
    private MathUtil()
    {
    }

    /**
     * Computes {@code base^exp}.
     *
     * @param base the base
     * @param exp the exponent
     * @return the power
     * @throws IllegalArgumentException when exp is negative
     */
    static double power(double base, int exp)
    {
        switch(exp)
        {
            // Returns 1 even for a zero base.
            case 0:
                return 1.0d;
            case 1:
                return base;
            case 2:
                return base*base;
            case 3:
                return base*base*base;
            case 4:
                return base*base*base*base;
            case 5:
                return base*base*base*base*base;
        }

        // Checked after the switch because negatives never match a case; every negative exponent
        // throws.
        if (exp<0)
        {
            throw new IllegalArgumentException("Negative exponents not allowed");
        }

        // Square-and-multiply: the exponent halves on each call, e.g. power(2,7) = 2*power(4,3) =
        // 2*64 = 128.
        return isEven(exp)?power(base*base, exp>>1):(base*power(base*base, (exp-1)>>1));
    }

    /**
     * Returns true if the integer argument is odd.
     *
     * @param i an integer
     * @return true if this integer is odd
     */
    static boolean isOdd(long i)
    {
        return ((i&1L)==1L);
    }

    /**
     * Returns true if the integer argument is even.
     *
     * @param i an integer
     * @return true if this integer is even
     */
    static boolean isEven(long i)
    {
        return ((i&1L)==0L);
    }

    /**
     * Returns the standard deviation of a list of numbers, given the collection
     * size and the sum of the numbers and their squares.
     * If {@code n<2}, 0.0 is returned.
     *
     * @param count the summation size
     * @param sum the sum of the numbers
     * @param squareSum the sum of the squared numbers
     * @return the collection's standard deviation
     * @throws IllegalArgumentException if the value is NaN
     */
    static double standardDeviation(final int count, final double sum,
            final double squareSum)
    {
        if (count==0)
        {
            return 0d;
        }
        else if (count==1)
        {
            return 0d;
        }
        else if (sum==0d && squareSum==0d)
        {
            return 0d;
        }

        // With values 1, 2, 3: 3*14 - 6*6 = 6, which divided by 3*2 below gives variance 1 and
        // deviation 1.
        double calc=(((double)count)*squareSum-sum*sum);
        if (calc<0d)
        {
            // sometimes rounding errors sum this up...
            return 0d;
        }
        // The long literal makes count*(count-1) a long product, so large counts do not overflow
        // int.
        calc=Math.sqrt(calc/((double)(count*(count-1l))));
        // Deviations below 1e-3 count as 0. NaN fails this comparison, so it reaches the next
        // check.
        if (calc<1e-3d)
        {
            return 0d;
        }
        else if (Double.isNaN(calc))
        {
            throw new IllegalArgumentException("deviation is NaN");
        }
        else
        {
            return calc;
        }
    }

    static double computeDeviation(int count, double sum, double squareSum) { return standardDeviation(count, sum, squareSum); }
}
