package widgets;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.UIManager;

/**
 * A check box with a third, semi-checked state (shown as a dash) for a value that differs within
 * a selection. Only user clicks fire action events; a click on a semi-checked box checks it.
 */
@SuppressWarnings("serial")
public class TriStateCheckBox extends JCheckBox {

	private boolean semiChecked;

	/**
	 * Creates an unchecked box with a label.
	 */
	public TriStateCheckBox(String text) {
		super(text);
		final Icon icon = UIManager.getIcon("CheckBox.icon");
		setIcon(new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				icon.paintIcon(c, g, x, y);
				if (semiChecked) {
					g.setColor(getForeground());
					g.fillRect(x + 3, y + getIconHeight() / 2 - 1, getIconWidth() - 6, 2);
				}
			}

			@Override
			public int getIconWidth() {
				return icon.getIconWidth();
			}

			@Override
			public int getIconHeight() {
				return icon.getIconHeight();
			}
		});
	}

	/**
	 * Checks or unchecks the box, leaving the semi-checked state, without firing.
	 */
	@Override
	public void setSelected(boolean b) {
		semiChecked = false;
		super.setSelected(b);
		repaint();
	}

	/**
	 * Shows the semi-checked state (the box reads as unchecked), without firing.
	 */
	public void setSemiChecked() {
		setSelected(false);
		semiChecked = true;
	}

	@Override
	protected void fireActionPerformed(ActionEvent event) {
		semiChecked = false;
		super.fireActionPerformed(event);
	}
}
