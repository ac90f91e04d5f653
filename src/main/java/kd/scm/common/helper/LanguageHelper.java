/*
 * Turns a value into display text: a LocaleString gives its current-language text, null gives "",
 * anything else its toString.
 */
package kd.scm.common.helper;

import kd.bos.dataentity.entity.LocaleString;

public final class LanguageHelper {

	/**
	 * 获取多语言值在当前语言下的文本
	 * 
	 * @param value 多语言值或普通值
	 * @return String 文本，null时为空串
	 */
	public static String getLocalValue(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof LocaleString) {
			return ((LocaleString) value).getLocaleValue();
		}
		return value.toString();
	}
}
