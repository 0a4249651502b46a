/*
 * Reporting surface for info views that also reports progress; INFO, WARNING and ERROR (0, 1, 2)
 * are the level values passed to addMessage and setMessage.
 */
package com.elvovia.noah.client.rich.view;

import com.elvovia.noah.client.rich.task.ProgressReporter;
import com.elvovia.noah.common.NoahContext;

public interface MessageView extends ProgressReporter {

    public static final int INFO = 0;

    public static final int WARNING = 1;

    public static final int ERROR = 2;

    void clearMessages();

    void addMessage(int level, String source, String message);

    void setMessage(int level, String source, String message);

    void addContextMessages(NoahContext ctx);

    void addContextMessages(NoahContext ctx, Throwable t);

    boolean hasMessages();

}
