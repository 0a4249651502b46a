/*
 * Action models for the schedule view: three buttons that switch its layout through a shared
 * LayoutButton, one that prints it, and a client task that saves its changes. Each one casts the
 * view to JScheduleView, or the view's info source to ScheduledActivityBase, so it works only on a
 * schedule view, and any other view fails the cast.
 */
package com.elvovia.medical.apps.pacs.client.schedule.view;

import com.elvovia.medical.apps.pacs.client.schedule.spec.ScheduleViewModeSpec;
import com.elvovia.medical.apps.pacs.entities.schedule.ScheduledActivityBase;
import com.elvovia.noah.client.rich.task.ClientTaskExecutionContext;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultActionButtonModel;
import com.elvovia.noah.client.rich.view.action.DefaultClientTaskButton;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;

/**
 * The actions of the schedule view. JScheduleView.onAction ignores actions, so each one acts on the
 * view itself.
 */
public class ScheduleButtons {

	/**
	 * Shows the schedule in the given layout (ScheduleViewModeSpec.SCHEDULE_1, _7 or _31).
	 */
	static class LayoutButton extends DefaultActionButtonModel {
		private static final long serialVersionUID = 1727400317325040125L;
		/**
		 * Layout constant, passed unchanged to setScheduleLayout on every execute.
		 */
		private final String layout;

		LayoutButton(String layout) {
			this.layout = layout;
		}

		@Override
		public void execute(NoahContext context, InfoView view, ActionElement element) throws NoahException {
			((JScheduleView) view).setScheduleLayout(layout);
		}
	}

	/**
	 * Fixed to SCHEDULE_1 by its no-argument constructor; the 7 and 31 buttons below differ only
	 * in the constant they pass.
	 */
	public static class Schedule1Button extends LayoutButton {
		private static final long serialVersionUID = 6493312536357960071L;

		public Schedule1Button() {
			super(ScheduleViewModeSpec.SCHEDULE_1);
		}
	}

	public static class Schedule7Button extends LayoutButton {
		private static final long serialVersionUID = -3024566306212962914L;

		public Schedule7Button() {
			super(ScheduleViewModeSpec.SCHEDULE_7);
		}
	}

	public static class Schedule31Button extends LayoutButton {
		private static final long serialVersionUID = 2282209718960454093L;

		public Schedule31Button() {
			super(ScheduleViewModeSpec.SCHEDULE_31);
		}
	}

	public static class PrintSchedule extends DefaultActionButtonModel {
		private static final long serialVersionUID = -5946196870604466155L;

		/**
		 * Printing is left entirely to the view; the context and element are not used.
		 */
		@Override
		public void execute(NoahContext context, InfoView view, ActionElement element) throws NoahException {
			((JScheduleView) view).printSchedule();
		}
	}

	/**
	 * Saves the changed activities of the view, then reloads the view.
	 */
	public static class SaveSchedule extends DefaultClientTaskButton {
		private static final long serialVersionUID = 3851938630244915610L;

		/**
		 * Saves with the task's NoahContext, through the info source of the view the task runs on.
		 */
		@Override
		public void run(ClientTaskExecutionContext context) throws NoahException {
			((ScheduledActivityBase) context.getViewContext().getInfoSource()).saveChanges(context.getNoahContext());
		}

		/**
		 * The refresh event has the same view as its source and as its target, with UPDATE as its
		 * kind.
		 */
		@Override
		public void refreshViews(ClientTaskExecutionContext context) {
			InfoView view = context.getViewContext();
			view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
		}
	}
}
