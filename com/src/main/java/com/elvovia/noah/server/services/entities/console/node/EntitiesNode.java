/*
 * Base tree node for the entities console: a Swing TreeNode with a parent link, an ordered child
 * list, a name and a display title. Children are appended with addChild and served back by list
 * position through the TreeNode methods, and toString supplies the tree label. Subclasses either
 * store a fixed component through setDetailView or override getDetailView to fill a panel supplied
 * by the console.
 */
package com.elvovia.noah.server.services.entities.console.node;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.server.services.entities.console.JEntitiesConsole;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeNode;

public class EntitiesNode implements TreeNode {

  EntitiesNode parent;
  String name;
  String title;
  /**
   * Set only through setDetailView; nodes that never call it return null from getDetailView.
   */
  JComponent detailView;

  ArrayList<EntitiesNode> children;

  public EntitiesNode(NoahContext context, EntitiesNode prnt, String nme, String titl) {
    parent = prnt;
    name = nme;
    title = titl;
    children = new ArrayList<EntitiesNode>();
  }

  public String getName() {
    return name;
  }

  public String getTitle() {
    return title;
  }

  /**
   * There is no duplicate check, and the child's parent link is set separately by its own
   * constructor.
   */
  public void addChild(EntitiesNode node) {
    children.add(node);
  }

  protected void setDetailView(String text) {
    setDetailView(new JLabel(text));
  }

  /**
   * Wraps any existing border so the content gets a 3-pixel inset on every side and keeps its own
   * border; e.g. a line-bordered label ends up with empty space outside and the line inside.
   */
  protected void setDetailView(JComponent view) {

    Border border = view.getBorder();
    AbstractBorder border2;
    if (border != null) {
      border2 = new CompoundBorder(new EmptyBorder(3, 3, 3, 3), border);
    } else {
      border2 = new EmptyBorder(3, 3, 3, 3);
    }
    view.setBorder(border2);
    detailView = view;
  }

  public JComponent getDetailView(JEntitiesConsole container) {
    return detailView;
  }

  //Implementation of the TreeNode interface
  public TreeNode getChildAt(int childIndex) {
    return children.get(childIndex);
  }

  public int getChildCount() {
    return children.size();
  }

  public TreeNode getParent() {
    return parent;
  }

  public int getIndex(TreeNode node) {
    // Returns -1 for a node that is not a child, as TreeNode expects.
    return children.indexOf(node);
  }

  public boolean getAllowsChildren() {
    return true;
  }

  /**
   * Leafness depends only on having children, not on getAllowsChildren.
   */
  public boolean isLeaf() {
    return getChildCount() == 0;
  }

  public Enumeration children() {

    return new Enumeration() {

      // A cursor over the live list, so children added before it reaches the end are still
      // returned.
      int count = 0;

      public boolean hasMoreElements() {
        return count < children.size();
      }

      public Object nextElement() {
        synchronized (children) {
          // Past the end this throws NoSuchElementException, as the Enumeration contract requires.
          if (count < children.size()) {
            return children.get(count++);
          }
        }
        throw new NoSuchElementException("Children Enumeration");
      }
    };
  }

  public String toString() {
    return title;
  }
}
