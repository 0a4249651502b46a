/*
 * Builds the calendar's category tree from specs returned by a server task, and gives each typed
 * category its colours and check-box shape. Static helpers encode an entity type and UID as a
 * "Prefix.uid" category ID, test the prefix, and parse the UID back. ActivityFactory uses these
 * IDs to tie activities to categories. A refresh replaces all categories under the root, so the
 * tree always reflects the latest server result.
 */
package com.elvovia.medical.apps.pacs.entities.schedule;

import com.elvovia.medical.apps.pacs.client.ColorTools;
import com.elvovia.medical.apps.pacs.client.schedule.view.JScheduleView;
import com.elvovia.medical.apps.pacs.entities.healthcare.equipment.PtsModality;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDepartment;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsDoctor;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsMedicalPhysisist;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsNurse;
import com.elvovia.medical.apps.pacs.entities.healthcare.personnel.PtsOperator;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.solterio.ashape.shapes.AShape;
import com.solterio.calendar.category.Category;
import com.solterio.calendar.category.CategoryDepository;
import com.solterio.util.gfx.GfxUtil;
import com.solterio.util.gfx.RoundRectangle;
import com.solterio.util.gfx.ShapeGradientPaint;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class CategoriesManager {
    JScheduleView view;

    /**
     * Parses the UID after the last dot, so "Doctors.15" gives 15. IDs whose last dot is at index
     * 0 or 1, or that have no dot, give Long.MAX_VALUE.
     */
    public static long getCategoryEntityUID(String catID) {
        int pIx = catID.lastIndexOf('.');
        long uid;
        if (pIx > 1) {
            uid = Long.parseLong(catID.substring(pIx + 1));
        } else {
            uid = Long.MAX_VALUE;
        }
        return uid;
    }

    /**
     * Checks the entity type against each personnel and equipment class in turn, and the first
     * assignable one picks the prefix. A type matching none returns null.
     */
    public static String getCategoryID(Class entityType, long uid) {
        String id = null;
        if (PtsDoctor.class.isAssignableFrom(entityType)) {
            id = "Doctors." + uid;
        } else if (PtsOperator.class.isAssignableFrom(entityType)) {
            id = "Operators." + uid;
        } else if (PtsDepartment.class.isAssignableFrom(entityType)) {
            id = "Departments." + uid;
        } else if (PtsModality.class.isAssignableFrom(entityType)) {
            id = "Modalities." + uid;
        } else if (PtsMedicalPhysisist.class.isAssignableFrom(entityType)) {
            id = "Physicist." + uid;
        } else if (PtsNurse.class.isAssignableFrom(entityType)) {
            id = "Nurse." + uid;
        }
        return id;
    }


    /**
     * These prefix tests require a String ID and check only the start of it, so any string
     * beginning with the prefix matches.
     */
    public static boolean isDoctorsCategory(Object catID) {
        return ((String) catID).startsWith("Doctors");
    }

    public static boolean isOperatorsCategory(Object catID) {
        return ((String) catID).startsWith("Operators");
    }

    public static boolean isModalitiesCategory(Object catID) {
        return ((String) catID).startsWith("Modalities");
    }


    public static boolean isDepartmentsCategory(Object catID) {
        return ((String) catID).startsWith("Departments");
    }

    public static boolean isPhysicistCategory(Object catID) {
        return ((String) catID).startsWith("Physicist");
    }

    public static boolean isNurseCategory(Object catID) {
        return ((String) catID).startsWith("Nurse");
    }

    public CategoriesManager(JScheduleView view) throws NoahException {
        this.view = view;
    }

    public void refresh() {
        NoahContext context = view.getContext();
        try {
            populateCategories(context);
        } catch (Exception e) {
            context.logException(e);
        }
    }

    /**
     * The server task runs before anything is removed, so if it throws, the existing categories
     * stay. Specs are then added in the map's order. A parent ID is resolved through the
     * depository, which after the removal holds only categories added earlier in this loop.
     */
    protected void populateCategories(NoahContext context) throws NoahException {
        PopulateCategoriesTask task = new PopulateCategoriesTask();

        LinkedHashMap categorySpecs = (LinkedHashMap) context.executeServerTask(task);

        removeCategories();

        Category root = CategoryDepository.getRoot();
        Iterator iter = categorySpecs.values().iterator();
        while (iter.hasNext()) {
            PopulateCategoriesTask.CategorySpec spec = (PopulateCategoriesTask.CategorySpec) iter.next();
            Category parentCat = spec.parentID == null ? root : CategoryDepository.getCategory(spec.parentID);
            Category category = createCategory(parentCat, spec.ID, spec.label);
            // Only specs with a type get style overrides; the others use the depository's default
            // look.
            if (spec.type != null) {
                setCategoryStyle(spec.ID, spec.type, spec.color);
            }
        }
    }

    /**
     * Labels are truncated to their first 24 characters. The category is attached by the parent's
     * ID and registered under this manager as its source.
     */
    protected Category createCategory(Category parent, String catID, String name) {
        Category cat = new Category(catID, name.substring(0, Math.min(name.length(), 24)));
        cat.setParentID(parent.getId());
        CategoryDepository.addBrokedCategory(cat, this, 3);
        return cat;
    }

    /**
     * Removes each top-level category together with its whole subtree, which clears the entire
     * tree under the root.
     */
    protected void removeCategories() {
        Category[] all = CategoryDepository.getRoot().getChildren();
        for (int i = 0; i < all.length; i++) {
            CategoryDepository.removeBrokedCategoryByIdDeep(all[i].getId(), this, 4);
        }
    }

    /**
     * When the spec gives no colour, a fill colour is chosen from the type name, with a shared
     * fallback for other names. The outline is a darkened fill for "Doctor" and "Department" and a
     * fixed colour otherwise. Text colour is picked to contrast with the fill.
     */
    protected void setCategoryStyle(Object catID, String name, Color color) {
        RoundRectangle round = new RoundRectangle(0, 0, 12, 12, 6, 6);

        Color clr = null;
        if (color == null) {
            if (name.equals("MR")) {
                clr = new Color(0xffb4b4);
            } else if (name.equals("CT")) {
                clr = new Color(0xc8c8ff);
            } else if (name.equals("US")) {
                clr = new Color(0xc8ffc8);
            } else if (name.equals("Doctor")) {
                clr = new Color(0xffeb64);
            } else if (name.equals("Departments")) {
                clr = new Color(0xc8c8ff);
            } else {
                clr = new Color(0xb4f5b4);
            }
        } else {
            clr = color;
        }

        Color outlineColor = null;
        if (name.equals("Doctor") || name.equals("Department")) {
            outlineColor = GfxUtil.tintColor(clr, -0.4f);
        } else {
            outlineColor = new Color(0xF00505);
        }

        Color txtColor = ColorTools.getContrastingForegroundColor(clr);
        CategoryDepository.setOverride(catID, "bg", AShape.A_PAINT, clr);
        // The same fill is also stored with alpha 145 under a separate "bgTrans" key, beside the
        // opaque "bg" paint.
        CategoryDepository.setOverride(catID, "bgTrans", AShape.A_PAINT, GfxUtil.alphaColor(clr, 145));
        CategoryDepository.setOverride(catID, "outline", AShape.A_PAINT, outlineColor);
        ShapeGradientPaint treeCheckPaint = new ShapeGradientPaint(clr, .2f, 115, false);
        CategoryDepository.setOverride(catID, "treeCheckBox", AShape.A_PAINT, treeCheckPaint);
        CategoryDepository.setOverride(catID, "treeCheckBoxOutline", AShape.A_PAINT, outlineColor);
        CategoryDepository.setOverride(catID, "titleText", AShape.A_PAINT, txtColor);
        CategoryDepository.setOverride(catID, "mainText", AShape.A_PAINT, txtColor);
        // Both check-box overrides use the same 12 by 12 rounded rectangle, so the fill and
        // outline line up.
        CategoryDepository.setOverride(catID, "treeCheckBox", AShape.A_SHAPE, round);
        CategoryDepository.setOverride(catID, "treeCheckBoxOutline", AShape.A_SHAPE, round);
    }
}
