/*
 * Converts millisecond durations to and from whole counts of seconds, minutes, hours or days, and
 * renders a duration as hh:mm.ss text.
 */
package nu.valvaren.pets.midlet;

public class DateTimeUtil {
	public static final int SECOND = 0;
	public static final int MINUTE = 1;
	public static final int HOUR = 2;
	public static final int DAY = 3;
	
	//Constants
	private long secondMillis = 1000;
	private long minuteMillis = secondMillis *60;
	private long hourMillis = minuteMillis * 60;
	private long dayMillis = hourMillis * 24;
	
	public DateTimeUtil() {}	
	/**
	 * Divides by the chosen unit with truncation and lifts a zero result to 1, so 30000 ms as
	 * MINUTE gives 1; an unknown type keeps time itself.
	 */
	public long getNumber(int type, long time){
		long number = time;
		switch(type){
			case SECOND:
				number = time/secondMillis;
				break;
			case MINUTE:
				number = time/minuteMillis;
				break;
			case HOUR:
				number = time/hourMillis;
				break;
			case DAY:
				number = time/dayMillis;
		}
		if(number ==0) number= number +1;
		return number;
	}
	
	public long getTime(int type, long number){
		long time = 0;
		switch(type){
			case SECOND:
				time = number*secondMillis;
				break;
			case MINUTE:
				time = number*minuteMillis;
				break;
			case HOUR:
				time = number*hourMillis;
				break;
			case DAY:
				time = number*dayMillis;
		}
		return time;
	}
	
	/**
	 * Splits off whole hours, then minutes, then seconds, padding each below 10 with a zero:
	 * 3723000 gives 01:02.03.
	 */
	public  String formatValue(long val){
		long h,m,s;
		
		h = val/hourMillis;
		m = (val-(h*hourMillis))/minuteMillis;
		s = (val-(h*hourMillis)-(m*minuteMillis))/secondMillis;
		
		String hour = ""+ ((h<10)? "0"+h:"" +h);
		String minute = ""+  ((m<10)?"0"+m: ""+m);
		String second = ""+ ((s<10)?"0"+s: ""+s);
		
		return hour + ":" + minute + "." + second;
			
	}
}
