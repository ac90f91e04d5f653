package kd.scm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtil {

	private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 日期加减月份
	 * 
	 * @param date 日期
	 * @param months 月数（负数为减）
	 * @return Date 计算后的日期
	 */
	public static Date addMonth(Date date, int months) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, months);
		return calendar.getTime();
	}

	/**
	 * 获取当天开始时间文本
	 * 
	 * @param date 日期
	 * @return String 格式为 yyyy-MM-dd 00:00:00
	 */
	public static String getFormatStartDate(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(date);
	}

	/**
	 * 文本转日期
	 * 
	 * @param text 日期文本
	 * @param pattern 格式，为空时取 yyyy-MM-dd HH:mm:ss
	 * @return Date 日期，无法解析时为null
	 */
	public static Date string2date(String text, String pattern) {
		try {
			return new SimpleDateFormat(pattern == null ? DEFAULT_PATTERN : pattern).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}
}
