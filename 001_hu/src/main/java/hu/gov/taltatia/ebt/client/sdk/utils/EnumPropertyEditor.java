package hu.gov.taltatia.ebt.client.sdk.utils;

import java.beans.PropertyEditorSupport;

/**
 * Szöveg - enum konverzió a Spring konfigurációhoz (lásd {@link EbtPropertyEditorRegistrar}).
 * <p>
 * One instance is registered for Enum.class, so it serves every enum type and is not told the
 * target type. Spring hands it the current value before setAsText: when that is an enum, the
 * (trimmed) text is turned into the constant of the same enum type. Otherwise (for example a
 * constructor argument, where there is no current value) the text is kept, and Spring converts it
 * to the required enum type by the constant name.
 */
public class EnumPropertyEditor extends PropertyEditorSupport {

	@Override
	public void setAsText(String text) {
		Object current = getValue();
		if (text != null && current instanceof Enum) {
			setValue(toEnum(((Enum<?>) current).getDeclaringClass(), text.trim()));
		} else {
			setValue(text);
		}
	}

	@Override
	public String getAsText() {
		Object value = getValue();
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value == null ? "" : value.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Enum<?> toEnum(Class<?> enumType, String name) {
		return Enum.valueOf((Class<? extends Enum>) enumType, name);
	}
}
