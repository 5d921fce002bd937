package de.brisavia.utils;

import java.text.DecimalFormat;

public class AgpDecimalFormat extends DecimalFormat {

	
	private static final long serialVersionUID = 1L;

	protected int round = 0;

	public void setMinimumFractionDigits(int newValue) {
		round = -newValue;
		super.setMinimumFractionDigits(newValue);
	}

	public void setMaximumFractionDigits(int newValue) {
		round = -newValue;
		super.setMaximumFractionDigits(newValue);
	}

	/**
	 * formats number to display it. If round is positive, the number is
	 * first rounded to a multiple of 10^round
	 * 
	 * @param number
	 * @return
	 */
	public final String formatIt(double number) {
		if (round > 0) {
			long factor = (long) Math.pow(10, round);
			number /= factor;
			long tmp = Math.round(number);
			number = tmp * factor;
		}
		return super.format(number);
	}

	/**
	 * formats number to display it, see formatIt(double)
	 * 
	 * @param number
	 * @return
	 */
	public final String formatIt(float number) {
		return formatIt((double) number);
	}

}
