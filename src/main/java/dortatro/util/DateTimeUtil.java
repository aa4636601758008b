/*
 * Builds and reads local-calendar date strings in the form yyyy-MM-dd, or with HH:mm:ss added for
 * the current moment, and does day arithmetic on them. The day-difference and day-add methods both
 * parse through StringToDate, so they accept only that pattern. When parsing fails, the difference
 * comes out as 0 days and the add returns its input unchanged.
 */
package dortatro.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class DateTimeUtil 
{
	public static String getToDay()
	{
		Calendar cal = new GregorianCalendar();
		int iYear  = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, hence the +1 when formatting.
		int iMonth = cal.get(Calendar.MONTH);
		int iDay   = cal.get(Calendar.DATE);
		
		return String.format("%04d-%02d-%02d", iYear, iMonth+1, iDay);		
	}
	
	public static String getThisMonth01()
	{
		Calendar cal = new GregorianCalendar();
		int iYear  = cal.get(Calendar.YEAR);
		int iMonth = cal.get(Calendar.MONTH);
		
		return String.format("%04d-%02d-%02d", iYear, iMonth+1, 1);		
	}
	
	public static String getNowDateTime()
	{
		Calendar cal = new GregorianCalendar();
		int iYear  = cal.get(Calendar.YEAR);
		int iMonth = cal.get(Calendar.MONTH);
		int iDay   = cal.get(Calendar.DATE);
		int iHour  = cal.get(Calendar.HOUR_OF_DAY);
		int iMin = cal.get(Calendar.MINUTE);
		int iSec = cal.get(Calendar.SECOND);
		
		return
				String.format("%04d-%02d-%02d %02d:%02d:%02d",
								iYear,iMonth+1,iDay, iHour, iMin,iSec
								);		
	}
	
	public static Date StringToDate(String str)
	{
		// The format is lenient by default, so an out-of-range field rolls over (a month of 13
		// becomes January of the next year). parse reads from the start of the string and ignores
		// trailing text such as a time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		
		Date dt = null;
		try {
			dt = sdf.parse(str);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return dt;
	}
	
	public static int DateDiffDays(String date1, String date2)
	{
		Date dt1 = StringToDate(date1);
		Date dt2 = StringToDate(date2);
		
		int result = 0;
		
		if(dt1 != null && dt2 != null)
		{
			// The difference is positive when date1 is later: date1 ten days after date2 gives
			// 864,000,000 ms, which the next lines turn into 10.
			long diff = dt1.getTime() - dt2.getTime();
			// One day is 86,400,000 ms; rounded, as a daylight saving change makes a day an hour shorter or longer.
			long DayDiff = Math.round(diff / (24 * 60 * 60 * 1000.0));
			result = (int)DayDiff;
		}
		
		return result;
	}
	
	public static String DateAddDays(String date1, int add_days)
	{
		Date dt1 = StringToDate(date1);
		
		if(dt1 != null)
		{
			Calendar cal = Calendar.getInstance( Locale.getDefault ());
			// Only year, month and day are copied; the time of day from getInstance stays but is
			// dropped by the format below.
			cal.set(dt1.getYear() + 1900, dt1.getMonth(), dt1.getDate() ); 
			// Calendar.add carries over month ends, so adding 1 to the 31st of a 31-day month
			// gives the 1st of the next.
			cal.add( Calendar.DATE,add_days);

			date1 = 
					String.format("%04d-%02d-%02d",
									cal.get(Calendar.YEAR),
									cal.get(Calendar.MONTH) + 1,
									cal.get(Calendar.DATE)
							);
		}
		
		return date1;
	}
}
