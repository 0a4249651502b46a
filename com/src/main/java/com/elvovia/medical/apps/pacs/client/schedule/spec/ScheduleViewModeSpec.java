/*
 * Sets up a schedule view mode whose constructor fills its action bars. The top bar gets a refresh
 * button without a label. The main bar gets the three schedule buttons, then print, then save,
 * with a separator between each group. The public constants hold the action names used for these
 * buttons.
 */
package com.elvovia.medical.apps.pacs.client.schedule.spec;

import com.elvovia.medical.apps.pacs.client.schedule.view.ScheduleButtons;
import com.elvovia.noah.client.rich.view.collection.actions.RefreshButton;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.InfoViewModeSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;

public class ScheduleViewModeSpec extends InfoViewModeSpec {
    static final long serialVersionUID = -3776369310907519814L;

    public static final String SCHEDULE_1 = "ShowSchedule1";
    public static final String SCHEDULE_7 = "ShowSchedule7";
    public static final String SCHEDULE_31 = "ShowSchedule31";
    public static final String SAVE_SCHEDULE = "SaveSchedule";
    public static final String PRINT_SCHEDULE = "PrintSchedule";

    public ScheduleViewModeSpec(InfoViewSpec parentSpec, String name) {
        super(parentSpec, name);
        // createActions runs inside the constructor, so an overriding subclass version runs before
        // that subclass's own fields are initialized.
        createActions();
    }

    protected void createActions() {
        ActionBarSpec topActionBar;
        ActionButtonSpec refreshButton;

        topActionBar = getTopActionBar();
        refreshButton = new ActionButtonSpec("RefreshEntities", RefreshButton.class);
        // The refresh button is shown without its text label.
        refreshButton.setShowLabel(false);
        topActionBar.addAction(refreshButton);

        ActionBarSpec mainActionBar = getMainActionBar();
        mainActionBar.addAction(new ActionButtonSpec(SCHEDULE_1, ScheduleButtons.Schedule1Button.class));
        mainActionBar.addAction(new ActionButtonSpec(SCHEDULE_7, ScheduleButtons.Schedule7Button.class));
        mainActionBar.addAction(new ActionButtonSpec(SCHEDULE_31, ScheduleButtons.Schedule31Button.class));
        mainActionBar.addSeparator();
        mainActionBar.addAction(new ActionButtonSpec(PRINT_SCHEDULE, ScheduleButtons.PrintSchedule.class));
        mainActionBar.addSeparator();
        mainActionBar.addAction(new ActionButtonSpec(SAVE_SCHEDULE, ScheduleButtons.SaveSchedule.class));
    }
}
