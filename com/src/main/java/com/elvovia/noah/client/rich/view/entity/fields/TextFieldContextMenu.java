/*
 * Right-click menu for a text component offering cut, copy and paste, with labels from
 * StringDictionary and icons from the theme. The three actions are created once and share the
 * field. Each right click focuses the field and queues the building of a fresh theme popup at the
 * click point. Each action works out its own enabled state from the field's editable and enabled
 * flags, its selection and, for paste, the system clipboard.
 */
package com.elvovia.noah.client.rich.view.entity.fields;

import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.common.tools.UITools;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public class TextFieldContextMenu extends MouseAdapter {
    UITheme theme;
    JTextComponent field;
    boolean allowCopyWhenNotEditable;
    CutAction cut;
    CopyAction copy;
    PasteAction paste;

    public TextFieldContextMenu(UITheme theme, JTextComponent field, boolean allowCopyWhenNotEditable) {
        this.theme = theme;
        this.field = field;
        this.allowCopyWhenNotEditable = allowCopyWhenNotEditable;
        cut = new CutAction(theme);
        copy = new CopyAction(theme);
        paste = new PasteAction(theme);
    }

    class CutAction extends AbstractAction {
		private static final long serialVersionUID = 8404034502187808866L;
		
		public CutAction(UITheme theme) {
            super(
                StringDictionary.getInstance().getString("Button.cut.label"),
                UITools.createIcon(theme.getIconFile("cut")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            field.cut();
        }

        @Override
        public boolean isEnabled() {
            // Cut needs an editable, enabled field with some text selected.
            return field.isEditable() && field.isEnabled() && field.getSelectedText() != null;
        }
    }

    class CopyAction extends AbstractAction {
		private static final long serialVersionUID = 8501467561376882194L;

		public CopyAction(UITheme theme) {
            super(
                StringDictionary.getInstance().getString("Button.copy.label"),
                UITools.createIcon(theme.getIconFile("copy")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // An enabled field copies only its selection. A disabled field puts its whole text on
            // the system clipboard, a case isEnabled allows only when allowCopyWhenNotEditable is
            // set.
            if (field.isEnabled())
                field.copy();
            else 
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(field.getText()), null);
        }

        @Override
        public boolean isEnabled() {
            // Because && binds tighter than ||, copy is enabled in two cases: an enabled field
            // with a selection, or, with the flag set, a disabled field whose text is not empty.
            return field.isEnabled() && field.getSelectedText() != null ||
                   allowCopyWhenNotEditable && !field.isEnabled() && !field.getText().equals("");
        }
    }

    class PasteAction extends AbstractAction {
		private static final long serialVersionUID = 5030454708855059749L;

		public PasteAction(UITheme theme) {
            super(
                StringDictionary.getInstance().getString("Button.paste.label"),
                UITools.createIcon(theme.getIconFile("paste")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            field.paste();
        }

        @Override
        public boolean isEnabled() {
            if (field.isEditable() && field.isEnabled()) {
                Transferable transfer = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
                // Paste is offered only when the clipboard holds content readable as a string.
                return transfer != null && transfer.isDataFlavorSupported(DataFlavor.stringFlavor);
            }
            else
                return false;
        }
    }

    @Override
    public void mouseClicked(final MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON3) {
            field.requestFocus();
            // invokeLater puts the popup after events already queued, including those caused by
            // the focus request.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    JPopupMenu popup = theme.createPopupMenu();
                    // Menu items built from actions take their enabled state from isEnabled when
                    // added. A fresh popup on each click therefore reflects the current selection
                    // and clipboard.
                    popup.add(cut);
                    popup.add(copy);
                    popup.add(paste);
                    Point p = e.getPoint();
                    p = SwingUtilities.convertPoint(e.getComponent(), p, field);
                    popup.show(e.getComponent(), (int) p.getX(), (int) p.getY());
                }
            });
        }
    }
    
    public void dispose() {
    }

}
