package hu.gov.taltatia.ebt.client.sdk.utils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * PropertyPlaceholderConfigurer, ami a betöltött property értékekről levágja a felesleges szóközöket.
 */
public class TrimmingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String convertPropertyValue(String originalValue) {
		return StringUtils.trim(originalValue);
	}
}
