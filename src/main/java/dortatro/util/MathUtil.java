/*
 * Rounds, ceils or floors a double to a number of decimal places by scaling by 10^decimal,
 * shifting, then truncating through a long cast; only a zero-decimal, non-negative value uses the
 * Math method.
 */
package dortatro.util;

public final class MathUtil 
{
	public static double roundDouble(double dbldata, int decimal)
	{	
		if(decimal == 0 && dbldata >= 0)
		{ // 소수점 자리수가 0이고 음수가 아니면
			return Math.round(dbldata);
		}
		else
		{			
			double dbltmp = Math.pow(10, decimal);
			if (dbldata < 0) 
			{ 
				// Subtracting 0.5 rounds negatives away from zero: -1.25 at one place gives -13,
				// then -1.3.
				return ((long)(dbldata * dbltmp - 0.5)) / dbltmp; 
			} 
			else 
			{ 
				return ((long)(dbldata * dbltmp + 0.5)) / dbltmp; 
			}
		}
	}
		
	public static double ceilDouble(double dbldata, int decimal)
	{
		if(decimal == 0 && dbldata >= 0)
		{ // 소수점 자리수가 0이고 음수가 아니면
			return Math.ceil(dbldata);
		}
		else
		{
			double dbltmp = Math.pow(10, decimal);
			if (dbldata < 0) 
			{ 
				return ((long)(dbldata * dbltmp - 0.99)) / dbltmp; 
			} 
			else 
			{ 
				// Adding 0.99 lifts any scaled fraction above 0.01: 1.23 at one place gives 13.29,
				// then 1.3.
				return ((long)(dbldata * dbltmp + 0.99)) / dbltmp; 
			}
		}
	}
	
	
	public static double floorDouble(double dbldata, int decimal)
	{
		if(decimal == 0 && dbldata >= 0)
		{ // 소수점 자리수가 0이고 음수가 아니면
			return Math.floor(dbldata);
		}
		else
		{
			double dbltmp = Math.pow(10, decimal);					
			// The cast truncates toward zero, so -1.25 at one place gives -1.2.
			return ((long)(dbldata * dbltmp)) / dbltmp; 
		}
	}
}
