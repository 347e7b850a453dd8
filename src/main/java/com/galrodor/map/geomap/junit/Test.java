package com.galrodor.map.geomap.junit;

import junit.framework.TestCase;

public class Test extends TestCase
{
	/** Do a linear regression in the x/y coordinates which are provided as an array of pairs and return the y value for a given x.
	 * @param pairs the x/y values. &gt;= 2 pairs required. If only 1 pair is given, return the pair's y value. If 0 pairs are given return 0.
	 * @param x the x value of the regression
	 * @return Returns the resulting y value of a linear x/y regression for the given x value.
	 */
	protected double linearRegression(final double[] pairs, final double x)
	{
		System.out.println("LINEAR REGRESSION");
		for(int co = 0; co < pairs.length; co += 2)
		{
			final double tx = pairs[co];
			final double ty = pairs[co + 1];
			System.out.println(tx + " -> " + ty);
		}

		// <2 pairs
		if(pairs.length < 2)
		{
			return 0;
		}

		// 1 pair
		if(pairs.length < 4)
		{
			// A length of 2 or 3 holds one pair, so its y is returned.
			return pairs[1];
		}

		final int num = pairs.length / 2;
		double sum_x = 0;
		double sum_y = 0;
		double sum_xx = 0;
		double sum_xy = 0;

		for(int co = 0; co < pairs.length; co += 2)
		{
			final double tx = pairs[co];
			final double ty = pairs[co + 1];
			sum_x += tx;
			sum_y += ty;
			sum_xx += tx * tx;
			sum_xy += tx * ty;
		}

		// Least-squares slope: the x/y covariance sum divided by the x variance sum. For
		// (0,1),(2,5): num=2, sum_x=2, sum_y=6, sum_xx=4, sum_xy=10, so f=(10-6)/(4-2)=2. If all x
		// are equal the divisor is 0 and the double result is Infinity or NaN.
		final double f = (sum_xy - sum_x * sum_y / num) / (sum_xx - sum_x * sum_x / num);
		// Intercept: mean y minus slope times mean x. For the example, c=3-2*1=1.
		final double c = sum_y / num - f * sum_x / num;

		System.out.println("RESULT: " + x + " -> " + ((f * x) + c));
		return (f * x) + c;
	}

	public void testRegression()
	{
		final double[] args = new double[] { -11.262, 				
				0.00133125785136925867162154317708333333333333333333333333333333333333333333,
				-6.001, 
				0.00156451188861462783813476562500000000000000000000000000000000000000000000,
				-0.044, 			0.00200060401907880917622021527777777777777777777777777777777777777777777778 };
		// Evaluating at x=0 prints the intercept c.
		System.out.println(this.linearRegression(args, 0));
	}
}
