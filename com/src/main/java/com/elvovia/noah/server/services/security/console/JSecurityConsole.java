/*
 * Builds the Swing console panel for the security service. It fetches the security configuration
 * from the server, describes it as an entity view with two numeric settings and four detail views,
 * and shows that view in an info view container. initialize has to run first: it sets config,
 * which the detail-view builders read to load their collections, and viewContainer, which refresh
 * checks. Server work goes through tasks: GetSecurityConfigTask loads the configuration, and
 * LogoutUsersTask, sent by the log-off button, ends user sessions.
 */
package com.elvovia.noah.server.services.security.console;

import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.InfoViewsContents;
import com.elvovia.noah.client.rich.view.JInfoViewContainer;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.DefaultActionButtonModel;
import com.elvovia.noah.client.rich.view.collection.CollectionView;
import com.elvovia.noah.client.rich.view.event.RefreshEvent;
import com.elvovia.noah.client.spec.view.ActionBarSpec;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.DetailInfoViewSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewModeSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewModeSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.common.NoahContext;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.entities.Entity;
import com.elvovia.noah.entities.EntityCollection;
import com.elvovia.noah.entities.find.EntityFindConstraints;
import com.elvovia.noah.entities.find.OrderByField;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerTask;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.services.JServiceConsole;
import com.elvovia.noah.server.services.security.NoahPrincipalInfo;
import com.elvovia.noah.server.services.security.NoahRole;
import com.elvovia.noah.server.services.security.NoahSecurityService;
import com.elvovia.noah.server.services.security.NoahUserProfile;

import java.awt.BorderLayout;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JComponent;

public class JSecurityConsole extends JServiceConsole
{

    //####################
    //# Public Members
    //####################

    private static final long serialVersionUID = -7451095242824337498L;

    //####################
    //# Private Members
    //####################

    InfoViewContainer viewContainer;

    /**
     * Configuration entity fetched from the server in initialize; it is null until then, and its
     * getters run further server tasks.
     */
    SecurityConfig config;

    //####################
    //# Constructors/Initialization
    //####################

    public JSecurityConsole(ServerConsole console)
    {
        super(console, "Security");
        this.setLayout(new BorderLayout());
    }

    //####################
    //# Public Methods
    //####################

    protected void initialize(NoahContext context) throws NoahException
    {
        JServerConsole cs = (JServerConsole)this.getContainer();

        // Created before the try, so the container is added to the panel even when loading the
        // configuration fails.
        this.viewContainer = new JInfoViewContainer(cs, 1);

        try
        {
            // Get the security configuration from the server
            this.config = (SecurityConfig)context.executeServerTask(new GetSecurityConfigTask());

            Class entityClass = SecurityConfig.class;


            // Both fields are bound by property name to SecurityConfig: maxUserInactivitySecs has
            // a getter and a setter, while idleUserCollectPeriod has only a getter that derives
            // its value from it.
            NumberFieldSpec mxInactFs = new NumberFieldSpec("noah.security.Config",
                                                            entityClass, "maxUserInactivitySecs");
            // The patterns have no decimal or grouping part, so values show as plain whole
            // numbers, e.g. 60 as 60 and 60000 as 60000.
            mxInactFs.setFormat(new DecimalFormat("##0"));
            mxInactFs.setWidth(10);

            NumberFieldSpec pd = new NumberFieldSpec("noah.security.Config",
                                                     entityClass, "idleUserCollectPeriod");
            pd.setFormat(new DecimalFormat("######0"));
            pd.setWidth(10);


            // The detail views are built here, after this.config is set, because
            // getActiveUsersDetail and getRolesDetail load their collections through it; the users
            // and groups details come from UserProfileViews and UserGroupViews.
            EntityViewSpec configSpec = EntityViewSpec.createEntityViewSpec(context,
                                                                            "noah.security.Config",
                                                                            entityClass,
                                                                            "noah.security.Config",
                                                                            2,
                                                                            1,
                                                                            new EntityFieldSpec[] {mxInactFs, pd},
                                                                            new int[][] {{1,1},{2,1}},
                                                                            new DetailInfoViewSpec[] {
                                                                                    this.getActiveUsersDetail(),
                                                                                    UserProfileViews.getUsersDetail(this),
                                                                                    UserGroupViews.getGroupsDetail(this),
                                                                                    this.getRolesDetail()
                                                                                    });

            // The config mode is a copy of the edit mode without the actions in its action bar
            EntityViewModeSpec newMode = ((EntityViewModeSpec)configSpec.getModeSpec("entityview.EditEntity")).copy("config");
            ActionBarSpec actions = newMode.getMainActionBar();
            actions.removeAllActions();
            configSpec.addModeSpec(newMode);


            // The view opens in the "config" mode added above, with the fetched configuration as
            // its data source.
            InfoViewsContents ctns = new InfoViewsContents(configSpec, "config");
            ctns.setInfoSource(this.config);

            this.viewContainer.open(ctns);
        }
        catch (Exception e)
        {
            // On failure the error is logged, and the panel still receives the empty container
            // below.
            context.logException(e);
        }

        this.add((JComponent)this.viewContainer, BorderLayout.CENTER);
    }
    
    //####################
    //# Protected Methods
    //####################

     protected DetailInfoViewSpec getActiveUsersDetail() throws NoahException
     {
         final JServerConsole console = (JServerConsole)this.getContainer();
         NoahContext context = console.getClientContext();

         // Loads the online users from the server through SecurityConfig, so this.config must
         // already be set.
         EntityCollection oucoll = this.config.getOnlineUsers(context);

         Class entityClass = NoahUserProfile.class;

         // All three columns use the "noah.security.OnlineUsers" key and read NoahUserProfile
         // properties by name.
         StringFieldSpec nameFS = new StringFieldSpec("noah.security.OnlineUsers",
                                                      entityClass, "name");
         nameFS.setWidth(30);

         StringFieldSpec fnFS = new StringFieldSpec("noah.security.OnlineUsers",
                                 entityClass, "fullName");
         fnFS.setWidth(30);

         StringFieldSpec addrFS = new StringFieldSpec("noah.security.OnlineUsers",
                                 entityClass, "userAddress");
         addrFS.setWidth(30);

         // The list is sorted by name and shows all three columns, while the single-entity layout
         // holds only the name field.
         DetailCollectionViewSpec onlineUsersSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(context,
                                     "noah.security.OnlineUsers",
                                     null,
                                     oucoll, "onlineUsers", null,
                                     entityClass,
                                     new OrderByField("name"),
                                     new EntityFieldSpec[] {nameFS, fnFS, addrFS},
                                     "noah.security.OnlineUsers",
                                     1,
                                     1,
                                     new EntityFieldSpec[] {nameFS},
                                     new int[][] {{1,1}},
                                     null);

        // Only mode is view-only, with an action to log off the selected users
        CollectionViewModeSpec vOnly = ((CollectionViewModeSpec)onlineUsersSpec.getModeSpec("collectionview.Browse")).copy("viewOnly");
        ActionBarSpec acts = vOnly.getMainActionBar();
        acts.removeAllActions();
        acts.addAction(new ActionButtonSpec("LogOffUser", LogOffUSerButton.class));
        onlineUsersSpec.addModeSpec(vOnly);
        // Opening in viewOnly by default hides the browse actions and leaves only the log-off
        // button.
        onlineUsersSpec.setDefaultMode("viewOnly");

        EntityFindConstraints cons = oucoll.createConstraints(context);
        // The filter keeps only entries whose group field is false, so group entries in the online
        // collection stay out of the list.
        cons.setExpression(cons.eq(context, "group", new Boolean(false)));
        onlineUsersSpec.setFilter(cons);

        return onlineUsersSpec;
    }

     protected DetailInfoViewSpec getRolesDetail() throws NoahException
     {
         final JServerConsole console = (JServerConsole)this.getContainer();
         NoahContext context = console.getClientContext();

         // Like the online users view, this reads its collection through this.config, which
         // initialize must set first.
         EntityCollection oucoll = this.config.getRoles(context);

         Class entityClass = NoahRole.class;

         StringFieldSpec nameFS = new StringFieldSpec("noah.security.Roles",
                                                      entityClass, "name");
         nameFS.setWidth(30);

         StringFieldSpec fnFS = new StringFieldSpec("noah.security.Roles",
                                 entityClass, "fullName");
          fnFS.setWidth(30);

          // Unlike the online users view, no mode copy or filter is added here, so the roles view
          // opens in its default mode with whatever actions that mode defines, and it lists every
          // role.
          DetailCollectionViewSpec rolesSpec = DetailCollectionViewSpec.createDetailCollectionViewSpec(context,
                                      "noah.security.Roles",
                                      null,
                                      oucoll, "roles", null,
                                      entityClass,
                                      new OrderByField("name"),
                                      new EntityFieldSpec[] {nameFS, fnFS},
                                      "noah.security.Role",
                                      2,
                                      1,
                                      new EntityFieldSpec[] {nameFS,fnFS},
                                      new int[][] {{1,1}, {2, 1}},
                                      null);

        return rolesSpec;
    }

    /**
     * Refreshes only the first view in the container; before initialize runs, viewContainer is
     * null and only the base refresh happens.
     */
    public void refresh()
    {
    	super.refresh();

        if (this.viewContainer != null)
        {
            InfoView inf = this.viewContainer.getViewAt(null, 0);

            if (inf != null)
            {
                inf.refresh(new RefreshEvent(null, RefreshEvent.UPDATE));
            }
        }
    }

    //####################
    //# Inner Classes
    //####################

    public static class LogOffUSerButton extends DefaultActionButtonModel
    {
        private static final long serialVersionUID = 8447760173209664784L;

        public void execute(NoahContext context, InfoView view, ActionElement element) throws NoahException
        {
            CollectionView cview = (CollectionView)view;
            // With nothing selected the list stays empty, the server task loops over nothing, and
            // the view is still refreshed.
            Entity[] entities = cview.getSelectedEntities();
            ArrayList usersToLogoff = new ArrayList(entities.length);
            for (Entity e: entities)
            {
               // Each selected entity is cast to NoahPrincipalInfo, so the view must hold
               // principal entities such as the online user profiles.
               usersToLogoff.add(((NoahPrincipalInfo) e).getName());
            }
            // The names travel to the server inside the task, and the task runs there against the
            // security service.
            context.executeServerTask(new LogoutUsersTask(usersToLogoff));
            view.refresh(new RefreshEvent(view, RefreshEvent.UPDATE));
        }
    }

    /**
     * Server-side task that carries a list of user names and logs each one out through the node's
     * security service.
     */
    protected static class LogoutUsersTask implements ApplicationServerTask
    {
        private static final long serialVersionUID = -7724691535462796261L;

        ArrayList<String> userNames;

        LogoutUsersTask(ArrayList<String> userNames)
        {
            this.userNames = userNames;
        }

        public Object execute(NoahContext context) throws NoahException
        {
            NoahSecurityService service = (NoahSecurityService)((ApplicationServer)context.getNode()).getSecurityService();

            // Names are handled in list order, and a duplicate name leads to a second logout call.
            for (String userName:userNames)
            {
                // Online sessions are keyed by session, so every session of the name is ended.
                service.logout(userName);
            }

            return null;
        }

        public int getExecutionTimeoutSecs()
        {
            return 0;
        }
    }
    
    /**
     * Server-side task that returns the security configuration; the console casts the result to
     * SecurityConfig.
     */
    protected static class GetSecurityConfigTask implements ApplicationServerTask
    {

        private static final long serialVersionUID = 4431865691702865793L;

        public Object execute(NoahContext context) throws NoahException
        {
            NoahSecurityService service = (NoahSecurityService)((ApplicationServer)context.getNode()).getSecurityService();
            return service.getConfiguration(context);
        }

        public int getExecutionTimeoutSecs()
        {
            return 0;
        }
    	
    }

}
