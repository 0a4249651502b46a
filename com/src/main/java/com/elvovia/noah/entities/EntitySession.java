package com.elvovia.noah.entities;

import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.NodeContext;

import java.sql.Connection;

/**
 * A convenience abstract class for performing computations on a Noah Session. This class automatically checks
 * whether it is embedded in an entity session, and does not attempt to initialize an entity session if one exists.
 */
public abstract class EntitySession {

    protected NoahContext ctx;

    /**
     * Outside an entity session, execute casts ctx to NodeContext, so other context types fail
     * there.
     */
    public EntitySession(NoahContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Use this method to call the processing methods on the entity session.
     */
    public final Object execute() throws NoahException {
        // process runs before compute. If either throws, ctx.handleException gets the error, and
        // null is returned if it does not rethrow.
        Object result = null;
        boolean inSession = ctx.inEntitySession();
        Connection con = null;
        try {
            if (!inSession) {
                ((NodeContext) ctx).clearReadCache();
            }
            con = ctx.getConnection();
            process();
            result = compute();
        } catch (Throwable t) {
            ctx.handleException(t);
        } finally {
            // The connection is closed only when no enclosing session owns it. con is null when
            // getConnection failed.
            if (!inSession && con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                    ctx.logException(e);
                }
            }
        }
        return result;
    }

    protected void process() throws NoahException {
    }

    protected Object compute() throws NoahException {
        return null;
    }
}
