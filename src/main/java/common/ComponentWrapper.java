package common;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;

/**
 * Keeps a component at its preferred size inside layouts that would stretch it.
 */
public final class ComponentWrapper {

	private ComponentWrapper() {
	}

	/** @return a new panel holding the component at its preferred size */
	public static JPanel wrapComponent(Component component) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		panel.add(component);
		return panel;
	}
}
