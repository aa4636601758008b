/*
 * Splits a value into supply amount and tax by VAT mode: 0 means no tax, 1 means the value already
 * includes 10% tax, and 2 adds tax on top. A product mode of 0 forces mode 0.
 */
package dortatro.util;

public class VATUtil {

	private double mAmount;
	private double mTax;	
	private double mTotal;
	
	public VATUtil(double Value, int custTaxmode, int prodTaxmode) 
	{
		int vatType = GetVatType(custTaxmode,prodTaxmode);
		
		switch(vatType)
		{
	  		case 0:
		  			mAmount = Value;
		  			mTax = 0;
		  			break;
		  			
	  		case 1:
	  				// 1100 gives amount 1000 and tax 100.
	  				mAmount = Math.round(Value / 1.1);
	  				mTax = Value - mAmount;
		  			break;
	
	  		case 2:
		  			mAmount = Value;
		  			mTax = (Math.round(Value * 0.1));
		}
		
		mTotal = mAmount + mTax;			
	}

	
	private int GetVatType(int custTaxmode,int prodTaxmode)
	{
		int tmpTaxmode;
		if (prodTaxmode ==0)
		{
			tmpTaxmode = 0;
		}
		else
		{
			tmpTaxmode = custTaxmode;
		}	
		return tmpTaxmode;
	}
	
	public double getAmount()
	{
		return mAmount;
	}
	
	public double getTax()
	{
		return mTax;
	}
	
	public double getTotal()
	{
		return mTotal;
	}
}
