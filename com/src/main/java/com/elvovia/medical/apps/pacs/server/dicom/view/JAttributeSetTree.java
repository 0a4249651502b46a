/*
 * Builds a JTree of a DICOM object in which each element becomes a node labelled with its tag,
 * name, value length and value. Items of a sequence become child nodes named by index, filled by
 * recursing into the same method.
 */
package com.elvovia.medical.apps.pacs.server.dicom.view;

import java.util.Iterator;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.SequenceDicomElement;
import org.dcm4che2.data.SpecificCharacterSet;
import org.dcm4che2.util.TagUtils;

public class JAttributeSetTree extends JTree {
    private static final long serialVersionUID = 5285439431704118399L;

    /**
     * Character set of the object most recently entered by createTree, used to decode values for
     * labels.
     */
    SpecificCharacterSet cs;

	public JAttributeSetTree(DicomObject aDcmObj) {
		super();
		TreeNode root = createTree(aDcmObj, null);
		setModel(new DefaultTreeModel(root));
	}

	/**
	 * Adds one node per element of aDcmObj under aParent, creating a root node when aParent is
	 * null, and returns the parent.
	 */
	protected TreeNode createTree(DicomObject aDcmObj, DefaultMutableTreeNode aParent) {
		if (aParent == null) {
			aParent = new DefaultMutableTreeNode("DICOM DicomElement Set");
		}
		
        cs = aDcmObj.getSpecificCharacterSet();

		for (Iterator it=aDcmObj.iterator(); it.hasNext(); ) {
			DicomElement el = (DicomElement)it.next();
			DefaultMutableTreeNode elNode = new DefaultMutableTreeNode(getDicomElementLabel(aDcmObj, el));
			if (el.hasItems()) {
				int n = el.countItems();
				for (int i=0; i<n; i++) {
					DicomObject child = el.getDicomObject(i);
					// Item nodes are labelled by position, "[0]", "[1]" and so on, and filled by
					// the recursive call.
					DefaultMutableTreeNode childNode = new DefaultMutableTreeNode("[" + i + "]");
					createTree(child, childNode);
					elNode.add(childNode);
				}
			}
			aParent.add(elNode);
		}

		return aParent;
	}
	
	/**
	 * Example label: "(0008,0060) Modality VL:<0x2>CT". Sequences show "SEQ" in place of a value,
	 * because their items appear as child nodes.
	 */
	protected String getDicomElementLabel(DicomObject dcmObj, DicomElement el) {
		StringBuffer sb = new StringBuffer();
		sb.append(TagUtils.toString(el.tag()));
		sb.append(" ").append(dcmObj.nameOf(el.tag()));
        sb.append(" VL:<0x").append(Long.toHexString(el.length())).append(">");
        if (el instanceof SequenceDicomElement) {
            sb.append("SEQ");
        } else {
            sb.append(el.getString(cs, true));
        }

		return sb.toString();
	}
}
