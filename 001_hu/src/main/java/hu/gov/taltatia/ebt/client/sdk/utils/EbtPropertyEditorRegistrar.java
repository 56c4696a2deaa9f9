package hu.gov.taltatia.ebt.client.sdk.utils;

import org.springframework.beans.PropertyEditorRegistrar;
import org.springframework.beans.PropertyEditorRegistry;

/**
 * Registers {@link EnumPropertyEditor} for enum properties.
 */
public final class EbtPropertyEditorRegistrar implements PropertyEditorRegistrar {

	/**
	 * {@link PropertyEditorRegistrar#registerCustomEditors(PropertyEditorRegistry)}
	 *
	 * @param registry PropertyEditorRegistry instance
	 */
	@Override
	public void registerCustomEditors(PropertyEditorRegistry registry) {

		registry.registerCustomEditor(Enum.class, new EnumPropertyEditor());
	}
}
