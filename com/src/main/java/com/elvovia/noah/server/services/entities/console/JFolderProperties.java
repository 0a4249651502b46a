/*
 * Detail view for a collection folder node. The inherited title shows the folder's title in bold
 * HTML, and a scrollable vertical list of plain labels shows the names of its direct children. The
 * list panel is built once in createComponents, which the parent constructor calls; open refills
 * it for each folder. The nested border draws a one-pixel etched frame, with one color on the top
 * and left edges and the other on the bottom and right.
 */
package com.elvovia.noah.server.services.entities.console;

import com.elvovia.noah.common.tools.UITools;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.entities.console.node.CollectionFolderNode;
import com.elvovia.noah.server.services.entities.console.node.EntitiesNode;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * JFolderProperties view displays details for an entities folder node.
 *
 */
public class JFolderProperties extends JNodeProperties {
	private static final long serialVersionUID = -2145108898699705584L;
	/**
	 * Must not get a field initializer: one would run after the parent constructor has already
	 * filled it and would reset it to that value.
	 */
	JPanel contents;
	
	public JFolderProperties(ServerConsole container) {
		super(container);
	}

	protected void createComponents() {
		super.createComponents();
		contents = new JPanel();
		container.applyPanelStyle(contents);
		contents.setLayout(new BoxLayout(contents, BoxLayout.Y_AXIS));
		contents.setBorder(new CompoundBorder(new SimpleEtchedBoder(), new EmptyBorder(6,6,6,6)));
		JScrollPane scroller = new JScrollPane();
		scroller.setViewportView(contents);
		container.applyScrollerStyle(scroller);
		setPropertiesView(scroller);
	}

	public void open(CollectionFolderNode node) {
		setTitleText(getTitleText(node));
		setSubTitleText("");
		// Labels from the previously opened folder are dropped before the children of this one are
		// added.
		contents.removeAll();
		int n = node.getChildCount();
		for(int i=0; i<n; i++) {
			EntitiesNode child = (EntitiesNode) node.getChildAt(i);
			JLabel label = new JLabel(child.getName());
			label.setFont(UITools.getArialFont(Font.PLAIN, 12));
			contents.add(label);
		}
		contents.invalidate();
	}

	protected String getTitleText(CollectionFolderNode node) {
		StringBuffer b = new StringBuffer(100);
		b.append("<html>");
		b.append("<b>").append(node.getTitle()).append("</b>");
		b.append("</html>");
		return b.toString();
	}
	
	/*
	 * EtchedBorder with even parts
	 */
	protected class SimpleEtchedBoder extends EtchedBorder {
		private static final long serialVersionUID = -922222622340126601L;

		public SimpleEtchedBoder() {
			super();
		}

	    public void paintBorder(Component c, Graphics g, int x, int y,
		                        int width, int height) {
		    int w = width - 1;
		    int h = height - 1;

		    // Moving the origin to the border's corner lets the lines use 0..w and 0..h; the final
		    // translate restores the origin for later painting.
		    g.translate(x, y);

		    // A lowered etch puts shadow on top and left and highlight on bottom and right; a
		    // raised etch swaps them.
		    g.setColor(etchType == LOWERED ? getShadowColor(c) : getHighlightColor(c));
		    g.drawLine(0, 0, w, 0);
		    g.drawLine(0, 0, 0, h);
		    g.setColor(etchType == LOWERED ? getHighlightColor(c) : getShadowColor(c));
		    g.drawLine(0, h, w, h);
		    g.drawLine(w, 0, w, h);

		    g.translate(-x, -y);
		}

	}

}
