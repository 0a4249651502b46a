package com.elvovia.noah;

import com.elvovia.noah.client.ApplicationClient;
import com.elvovia.noah.client.ApplicationClientConfig;
import com.elvovia.noah.client.rich.ClientFrame;
import com.elvovia.noah.client.rich.ClientFrameContextManager;
import com.elvovia.noah.client.rich.LoginDialog;
import com.elvovia.noah.client.rich.help.HelpSystem;
import com.elvovia.noah.client.rich.theme.UITheme;
import com.elvovia.noah.client.rich.view.InfoView;
import com.elvovia.noah.client.rich.view.InfoViewContainer;
import com.elvovia.noah.client.rich.view.MessageView;
import com.elvovia.noah.client.rich.view.action.ActionElement;
import com.elvovia.noah.client.rich.view.action.ActionElementModel;
import com.elvovia.noah.client.rich.view.collection.ColumnElement;
import com.elvovia.noah.client.rich.view.entity.Form;
import com.elvovia.noah.client.rich.view.entity.FormElement;
import com.elvovia.noah.client.rich.view.report.ReportGenerator;
import com.elvovia.noah.client.spec.view.ActionControlSpec;
import com.elvovia.noah.client.spec.view.InfoViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityFieldSpec;
import com.elvovia.noah.common.ApplicationNode;
import com.elvovia.noah.common.NoahException;
import com.elvovia.noah.common.script.ScriptingContext;
import com.elvovia.noah.media.sound.AudioMediaFormat;
import com.elvovia.noah.media.sound.SoundMedia;
import com.elvovia.noah.server.ApplicationServer;
import com.elvovia.noah.server.ApplicationServerConfig;
import com.elvovia.noah.server.ServerConsole;
import com.elvovia.noah.server.services.security.AbstractNoahLoginContext;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Noah core class.
 * <p/>
 * Keeps track of internal defaults used by the different components
 * comprising the framework.
 */
public class Noah
{
    /**
     * Identifies a Java FX provider.
     */
    public static final int JFX_PROVIDER = 1;
    /**
     * Identifies a JDBC provider.
     */
    public static final int JDBC_PROVIDER = 2;
    /**
     * 10 * 60 * 1000 = 600,000 milliseconds, which is ten minutes. The field is package-private,
     * so other classes in this package can change it.
     */
    static int connectionIdleTimeoutDebug = 10 * 60 * 1000;
    /**
     * Keyed by the spec class name, while formElements and columnElements are keyed by Class
     * objects. Both lookups use the spec's exact runtime class, so a subclass of a registered spec
     * needs its own entry.
     */
    static HashMap<String, Constructor> infoViews;
    static Constructor<?> messageViewConstructor;
    static HelpSystem helpSystem;
    static Constructor<?> soundMediaConstructor;
    /**
     * Holds classes rather than constructors, because action elements are created through their
     * no-argument constructor.
     */
    static HashMap<String, Class> actionControls;
    static HashMap<String, Constructor> uiThemes;
    static Constructor<?> clientFrameConstructor;
    static ClientFrameContextManager clientFrameContextManager;
    static Constructor<?> serverConsoleConstructor;
    static HashMap<Class, Constructor> formElements;
    static HashMap<Class, Constructor> columnElements;
    static Constructor<?> loginContextConstructor;
    static Constructor<?> appServerConstructor;
    static Class<?> reportGeneratorClass;
    static Constructor<?> appClientConstructor;
    static Constructor<?> scriptingConstructor;
    static File dictionaryFile;

    /**
     * The maps and the context manager exist before any define method can run. The JVM initializes
     * Noah before its first static method executes, including calls made from SetUp's static
     * block.
     */
    static
    {
        infoViews = new HashMap<>();
        actionControls = new HashMap<>();
        uiThemes = new HashMap<>();
        // A single context manager is created here and returned to every caller.
        clientFrameContextManager = new ClientFrameContextManager();
        formElements = new HashMap<>();
        columnElements = new HashMap<>();
    }

    /**
     * Returns the connection idle timeout (milliseconds).
     *
     * @return connection idle timeout (milliseconds).
     */
    public static int getConnectionIdleTimeoutDebug()
    {
        return connectionIdleTimeoutDebug;
    }

    /**
     * Defines an info view's specification class to view class mapping.
     *
     * @param infoViewSpecClass info view specification class.
     * @param infoViewClass     info view class.
     */
    public static void defineInfoView(Class<?> infoViewSpecClass, Class<?> infoViewClass)
    {
        try
        {
            // getConstructor finds only a public constructor whose declared parameters are exactly
            // (InfoViewContainer, InfoView, int). A constructor taking a supertype or Integer does
            // not match.
            Constructor constructor = infoViewClass.getConstructor(new Class[]{InfoViewContainer.class, InfoView.class, int.class});
            // A later definition for the same spec class replaces the earlier one; this is how the
            // defaults registered by SetUp can be overridden.
            infoViews.put(infoViewSpecClass.getName(), constructor);
        }
        catch (Exception e)
        {
            // On failure, any earlier mapping for this spec class stays in place.
            e.printStackTrace();
        }
    }

    /**
     * Creates an info view for the given specification within a container.
     *
     * @param container           info view container.
     * @param parentInfoView      parent info view.
     * @param infoViewSpec        info view specification.
     * @param title               initial title.
     * @param layoutConstraints   initial layout constraints within the container.
     * @return info view.
     * @throws NoahException
     */
    public static InfoView createView(InfoViewContainer container, InfoView parentInfoView,
                                      InfoViewSpec infoViewSpec, String title, int layoutConstraints)
        throws NoahException
    {
        // Lookup and construction failures are reported through the client context, not thrown,
        // and they leave this null, so callers must check for null.
        InfoView infoView = null;
        try
        {
            // layoutConstraints is boxed because reflective construction takes objects and unboxes
            // them to the int parameter. If the spec class is unregistered, get returns null, and
            // the resulting exception goes to the handler below instead of the caller.
            infoView = (InfoView) infoViews.get(infoViewSpec.getClass().getName()).
                newInstance(new Object[]{container, parentInfoView, new Integer(layoutConstraints)});
            // The spec is applied only after construction, so view constructors cannot rely on it
            // being set.
            infoView.setSpec(infoViewSpec, title);
        }
        catch (Exception e)
        {
            container.getClientFrame().getClientContext().handleException(e);
        }
        return infoView;
    }

    /**
     * Defines a message view class.
     *
     * @param messageViewClass message view class.
     */
    public static void defineMessageView(Class<?> messageViewClass)
    {
        try
        {
            messageViewConstructor = messageViewClass.getConstructor(new Class[]{UITheme.class, int.class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a message view and sets the TAB key order.
     *
     * @param uiTheme client frame UI theme
     * @param tabKeyOrder TAB key order
     * @return message view.
     * @throws NoahException
     */
    public static MessageView createMessageView(UITheme uiTheme, int tabKeyOrder)
        throws NoahException
    {
        try
        {
            // If no message view was defined, the constructor is null. The resulting exception is
            // converted by toNoahException like any other construction failure.
            return (MessageView) messageViewConstructor.newInstance(new Object[]{uiTheme, new Integer(tabKeyOrder)});
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
    }

    /**
     * Defines a help system.
     *
     * @param helpSystem help system.
     */
    public static void defineHelpSystem(HelpSystem helpSystem)
    {
        // Replaces any earlier help system; every caller of getHelpSystem shares this instance.
        Noah.helpSystem = helpSystem;
    }

    /**
     * Returns the help system.
     *
     * @return help system.
     */
    public static HelpSystem getHelpSystem()
    {
        return helpSystem;
    }

    /**
     * Defines a sound media class.
     *
     * @param soundMediaClass sound media class.
     */
    public static void defineSoundMedia(Class<?> soundMediaClass)
    {
        try
        {
            soundMediaConstructor = soundMediaClass.
                getConstructor(new Class[]{int.class, String.class, AudioMediaFormat.class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a sound media message.
     *
     * @param maxSeconds maximum recording length in seconds.
     * @param mediaType sound media type
     * @param mediaFormat sound media format
     * @return sound media.
     * @throws NoahException
     */
    public static SoundMedia createSoundMedia(int maxSeconds, String mediaType, AudioMediaFormat mediaFormat)
        throws NoahException
    {
        try
        {
            return (SoundMedia) soundMediaConstructor.newInstance(new Object[]{new Integer(maxSeconds),
                mediaType, mediaFormat});
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
    }

    /**
     * Creates a 16 bit voice sound media message with a 16Khz mono compressed format.
     *
     * @param maxSeconds maximum recording length in seconds.
     * @return sound media.
     * @throws NoahException
     */
    public static SoundMedia createVoiceSoundMedia(int maxSeconds)
        throws NoahException
    {
        // 16,000 samples per second at 16 bits in one channel is 256,000 bits, or 32,000 bytes,
        // per second before compression.
        return createSoundMedia(maxSeconds, "audio/pcm-gz", new AudioMediaFormat(16000.0F, 16, 1, true, true));
    }

    /**
     * Defines an action control's specification class to element class mapping.
     *
     * @param actionControlSpecClass action control specification class.
     * @param actionButtonClass action button class.
     */
    public static void defineActionElement(Class<?> actionControlSpecClass, Class<?> actionButtonClass)
    {
        // Only the class is stored; whether it has a public no-argument constructor is not checked
        // until createActionElement runs.
        actionControls.put(actionControlSpecClass.getName(), actionButtonClass);
    }

    /**
     * Creates an action element from a specification, associated to an info view.
     *
     * @param infoView view.
     * @param actionControlSpec action control specification.
     * @return view item.
     * @throws NoahException
     */
    public static ActionElement createActionElement(InfoView infoView, ActionControlSpec actionControlSpec)
        throws NoahException
    {
        ActionElement actionElement = null;
        ActionElementModel actionElementModel = null;
        try
        {
            Class actionElementClass = actionControls.get(actionControlSpec.getClass().getName());
            // An unregistered spec returns null without an exception, unlike the other create
            // methods.
            if (actionElementClass != null)
            {
                actionElement = (ActionElement) actionElementClass.newInstance();
                // The model class comes from the spec itself, not from a registry, and it also
                // needs an accessible no-argument constructor.
                actionElementModel = (ActionElementModel) actionControlSpec.getModelClass().newInstance();
                actionElementModel.setParameters(actionControlSpec.getParameters());
            }
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
        // bind runs outside the try, so its exceptions reach the caller without passing through
        // toNoahException.
        if (actionElement != null)
        {
            actionElement.bind(infoView, actionControlSpec, actionElementModel);
        }
        return actionElement;
    }

    /**
     * Defines a UI theme class.
     *
     * @param name ui theme name
     * @param uiThemeClass UI theme class
     */
    public static void defineUITheme(String name, Class<?> uiThemeClass)
    {
        try
        {
            // Theme classes need a public constructor taking a single int, which createUITheme
            // fills from its levelCount argument.
            Constructor constructor = uiThemeClass.getConstructor(new Class[]{int.class});
            uiThemes.put(name, constructor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a UI theme.
     *
     * @param name ui theme name
     * @param levelCount the maximum number of levels to keep track of.
     * @return UI theme instance, or null if no theme is defined under the name.
     * @throws Exception
     */
    public static UITheme createUITheme(String name, int levelCount)
        throws Exception
    {
        UITheme uiTheme = null;
        // Theme names are matched exactly, case included; SetUp registers "flat".
        Constructor constructor = uiThemes.get(name);
        if (constructor != null)
        {
            uiTheme = (UITheme) constructor.newInstance(new Object[]{new Integer(levelCount)});
        }
        return uiTheme;
    }

    /**
     * Defines a client frame class.
     *
     * @param clientFrameClass client frame class
     */
    public static void defineClientFrame(Class<?> clientFrameClass)
    {
        try
        {
            // The two LoginDialog parameters are positional: loginA is passed first and loginB
            // second.
            clientFrameConstructor = clientFrameClass.getConstructor(new Class[]{String.class, String.class, UITheme.class,
                LoginDialog.class, LoginDialog.class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a client frame instance.
     *
     * @param title      client frame title.
     * @param appLogo    application logo.
     * @param uiTheme    theme.
     * @param loginA     login dialog a.
     * @param loginB     login dialog b.
     * @return client frame.
     * @throws Exception
     */
    public static ClientFrame createClientFrame(String title, String appLogo, UITheme uiTheme, LoginDialog loginA, LoginDialog loginB)
        throws Exception
    {
        // Like the other create methods declared to throw Exception, this passes reflection
        // failures on unchanged. An exception thrown inside the frame constructor arrives wrapped
        // in InvocationTargetException.
        return (ClientFrame) clientFrameConstructor.newInstance(new Object[]{title, appLogo, uiTheme, loginA, loginB});
    }

    /**
     * Returns the client frame context manager.
     *
     * @return client frame context manager.
     */
    public static ClientFrameContextManager getClientFrameContextManager()
    {
        return clientFrameContextManager;
    }

    /**
     * Defines a server framework console class.
     *
     * @param serverConsoleClass server framework console class
     */
    public static void defineServerConsole(Class<?> serverConsoleClass)
    {
        try
        {
            serverConsoleConstructor = serverConsoleClass.getConstructor(new Class[]{UITheme.class, LoginDialog.class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a server console instance.
     *
     * @param uiTheme    theme.
     * @param loginA     login dialog a.
     * @return server console.
     * @throws Exception
     */
    public static ServerConsole createServerConsole(UITheme uiTheme, LoginDialog loginA)
        throws Exception
    {
        return (ServerConsole) serverConsoleConstructor.newInstance(new Object[]{uiTheme, loginA});
    }

    /**
     * Defines a form element's specification class to element class mapping.
     *
     * @param entityFieldSpecClass form specification class.
     * @param formElementClass form class.
     */
    public static void defineFormElement(Class<?> entityFieldSpecClass, Class<?> formElementClass)
    {
        try
        {
            Constructor constructor = formElementClass.getConstructor(new Class[]{Form.class, EntityFieldSpec.class});
            // Keyed by the Class object. A later definition for the same spec class replaces the
            // earlier one.
            formElements.put(entityFieldSpecClass, constructor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a form element from a specification and attach it to a form.
     *
     * @param form form.
     * @param entityFieldSpec form element specification.
     * @return form element.
     * @throws NoahException
     */
    public static FormElement createFormElement(Form form, EntityFieldSpec entityFieldSpec)
        throws NoahException
    {
        FormElement formElement = null;
        try
        {
            // Unregistered specs and construction failures go to the handler of the form's client
            // context and leave the result null.
            formElement = (FormElement) formElements.get(entityFieldSpec.getClass()).newInstance(new Object[]{form, entityFieldSpec});
        }
        catch (Exception e)
        {
            form.getEntityView().getViewContainer().getClientFrame().getClientContext().handleException(e);
        }
        return formElement;
    }

    /**
     * Defines a column element's specification class to element class mapping.
     *
     * @param entityFieldSpecClass form specification class.
     * @param columnElementClass column class.
     */
    public static void defineColumnElement(Class<?> entityFieldSpecClass, Class<?> columnElementClass)
    {
        try
        {
            Constructor constructor = columnElementClass.getConstructor(new Class[]{UITheme.class, EntityFieldSpec.class});
            columnElements.put(entityFieldSpecClass, constructor);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a column element from a specification.
     *
     * @param uiTheme UI theme.
     * @param entityFieldSpec column element specification.
     * @return column element.
     * @throws NoahException
     */
    public static ColumnElement createColumnElement(UITheme uiTheme, EntityFieldSpec entityFieldSpec)
        throws NoahException
    {
        ColumnElement columnElement = null;
        try
        {
            // Unlike createFormElement, failures here, including an unregistered spec class, are
            // thrown as NoahException rather than handled.
            columnElement = (ColumnElement) columnElements.
                get(entityFieldSpec.getClass()).newInstance(new Object[]{uiTheme, entityFieldSpec});
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
        return columnElement;
    }

    /**
     * Defines a login context class.
     *
     * @param loginContextClass login context class
     */
    public static void defineLoginContext(Class<?> loginContextClass)
    {
        try
        {
            loginContextConstructor =
                loginContextClass.getConstructor(new Class[]{ApplicationNode.class, String.class, char[].class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a client login context instance.
     *
     * @param applicationNode client application node.
     * @param username    custom application principal name.
     * @param password    custom application principal password.
     * @return login context.
     * @throws Exception
     */
    public static AbstractNoahLoginContext createLoginContext(ApplicationNode applicationNode, String username,
        char[] password)
        throws Exception
    {
        return (AbstractNoahLoginContext) loginContextConstructor.
            newInstance(new Object[]{applicationNode, username, password});
    }

    /**
     * Defines an application server class.
     *
     * @param applicationServerClass application server class
     */
    public static void defineApplicationServer(Class<?> applicationServerClass)
    {
        try
        {
            appServerConstructor = applicationServerClass.
                getConstructor(new Class[]{ApplicationServerConfig.class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates an application server instance.
     *
     * @param applicationServerConfig application server configuration.
     * @return application server.
     * @throws Exception creating the server.
     */
    public static ApplicationServer createApplicationServer(ApplicationServerConfig applicationServerConfig) throws Exception
    {
        return (ApplicationServer) appServerConstructor.newInstance(new Object[]{applicationServerConfig});
    }

    /**
     * Defines a report generation class.
     *
     * @param reportGeneratorClass report generator class
     */
    public static void defineReportGenerator(Class<?> reportGeneratorClass)
    {
        try
        {
            // Only the class is stored, so a missing public no-argument constructor shows up in
            // createReportGenerator, not here.
            Noah.reportGeneratorClass = reportGeneratorClass;
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Creates report generator.
     *
     * @return report generator.
     * @throws NoahException
     */
    public static ReportGenerator createReportGenerator()
        throws NoahException
    {
        ReportGenerator reportGenerator = null;
        try
        {
            reportGenerator = (ReportGenerator) reportGeneratorClass.newInstance();
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
        return reportGenerator;
    }

    /**
     * Defines an application client class.
     *
     * @param applicationClientClass application client class
     */
    public static void defineApplicationClient(Class<?> applicationClientClass)
    {
        try
        {
            appClientConstructor = applicationClientClass.getConstructor(new Class[]{ApplicationClientConfig.class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates an application client instance.
     *
     * @param applicationClientConfig application client configuration.
     * @return application client.
     * @throws NoahException a problem occurs creating the client.
     */
    public static ApplicationClient createApplicationClient(ApplicationClientConfig applicationClientConfig) throws NoahException
    {
        ApplicationClient client = null;
        try
        {
            client = (ApplicationClient) appClientConstructor.newInstance(new Object[]{applicationClientConfig});
        }
        catch (Exception e)
        {
            throw NoahException.toNoahException(e);
        }
        return client;
    }

    /**
     * Defines scripting context class.
     *
     * @param scriptingContextClass scripting context class
     */
    public static void defineScriptingContext(Class<?> scriptingContextClass)
    {
        try
        {
            // The constructor must declare HashMap itself; getConstructor does not match a
            // constructor declared to take Map.
            scriptingConstructor =
                scriptingContextClass.getConstructor(new Class[]{HashMap.class});
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Creates a scripting context instance.
     *
     * @param scriptingParameters scripting parameters.
     * @return scripting context.
     * @throws Exception creating the scripting context.
     */
    public static ScriptingContext createScriptingContext(HashMap<String, Object> scriptingParameters) throws Exception
    {
        return (ScriptingContext) scriptingConstructor.newInstance(new Object[]{scriptingParameters});
    }

    /**
     * Defines the spelling dictionary file.
     *
     * @param dictionaryFile dictionary file.
     */
    public static void  defineSpellingDictionaryFile(File dictionaryFile)
    {
        Noah.dictionaryFile = dictionaryFile;
    }

    /**
     * Returns the spelling dictionary file.
     *
     * @return dictionary file.
     */
    public static File getSpellingDictionaryFile()
    {
        return dictionaryFile;
    }
}
