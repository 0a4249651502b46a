/*
 * Fills the static registries in Noah with the default Swing-based implementations when this class
 * is first initialized, so that later calls to the Noah create methods have a constructor or class
 * to use. Each define call resolves the needed public constructor by reflection at this point, and
 * Noah prints the stack trace and skips the entry if that constructor is missing. After
 * registration, the block sets JVM-wide Swing options and loads the shared string dictionary.
 */
package com.elvovia.noah;

import com.elvovia.noah.client.NoahApplicationClient;
import com.elvovia.noah.client.rich.JClientFrame;
import com.elvovia.noah.client.rich.help.NoahHelpSystem;
import com.elvovia.noah.client.rich.messages.JMessageView;
import com.elvovia.noah.client.rich.theme.flat.FlatUITheme;
import com.elvovia.noah.client.rich.view.JActionButton;
import com.elvovia.noah.client.rich.view.collection.JCollectionView;
import com.elvovia.noah.client.rich.view.collection.columns.BooleanColumnElement;
import com.elvovia.noah.client.rich.view.collection.columns.DateColumnElement;
import com.elvovia.noah.client.rich.view.collection.columns.NumberColumnElement;
import com.elvovia.noah.client.rich.view.collection.columns.OptionsColumnElement;
import com.elvovia.noah.client.rich.view.collection.columns.StringColumnElement;
import com.elvovia.noah.client.rich.view.collection.columns.TimeColumnElement;
import com.elvovia.noah.client.rich.view.directory.DirectoryViewSpec;
import com.elvovia.noah.client.rich.view.directory.JDirectoryView;
import com.elvovia.noah.client.rich.view.entity.JEntityView;
import com.elvovia.noah.client.rich.view.entity.fields.BooleanElement;
import com.elvovia.noah.client.rich.view.entity.fields.DateElement;
import com.elvovia.noah.client.rich.view.entity.fields.DateElementText;
import com.elvovia.noah.client.rich.view.entity.fields.LabelElement;
import com.elvovia.noah.client.rich.view.entity.fields.NumberElement;
import com.elvovia.noah.client.rich.view.entity.fields.OptionsElement;
import com.elvovia.noah.client.rich.view.entity.fields.PasswordElement;
import com.elvovia.noah.client.rich.view.entity.fields.SoundElement;
import com.elvovia.noah.client.rich.view.entity.fields.StringElement;
import com.elvovia.noah.client.rich.view.text.JTextView;
import com.elvovia.noah.client.spec.view.ActionButtonSpec;
import com.elvovia.noah.client.spec.view.collection.CollectionViewSpec;
import com.elvovia.noah.client.spec.view.collection.DetailCollectionViewSpec;
import com.elvovia.noah.client.spec.view.entity.DetailEntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.EntityViewSpec;
import com.elvovia.noah.client.spec.view.entity.fields.BooleanFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.DateFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.LabelFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.NumberFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.OptionsFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.PasswordFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.SoundFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.StringFieldSpec;
import com.elvovia.noah.client.spec.view.entity.fields.TimeFieldSpec;
import com.elvovia.noah.client.spec.view.text.TextViewSpec;
import com.elvovia.noah.common.NoahScriptingContext;
import com.elvovia.noah.common.StringDictionary;
import com.elvovia.noah.media.sound.MemorySoundMedia;
import com.elvovia.noah.server.NoahApplicationServer;
import com.elvovia.noah.server.console.JServerConsole;
import com.elvovia.noah.server.services.security.auth.NoahLoginContext;

import javax.swing.ToolTipManager;

/**
 * Sets up the default implementation classes to be used by <code>Noah</code>.
 * <p/>
 * Class is expected to be loaded only once resulting in the defaults set for the whole JVM.
 * <p/>
 * The default values are:
 * <ul>
 * <li>Info view specification to class: CollectionViewSpec, DetailCollectionViewSpec, TextViewSpec, DirectoryViewSpec ...</li>
 * <li>Action control specification to class: ActionButtonSpec, ...</li>
 * <li>Form element specification to class: DateFieldSpec, TimeFieldSpec, NumberFieldSpec, BooleanFieldSpec ...</li>
 * <li>Column element specification to class: DateFieldSpec, TimeFieldSpec, NumberFieldSpec, BooleanFieldSpec ...</li>
 * <li>UI theme builders: FlatUI</li>
 * <li>Client frame: <code>JClientFrame</code></li>
 * </ul>
 */
public class SetUp
{
    /**
     * Runs once, when SetUp is first initialized. Noah never refers to SetUp, so until this block
     * has run, the Noah registries stay empty and the create methods have nothing to instantiate.
     */
    static
    {
        // Info views are keyed by the spec's class name, and createView looks up the runtime class
        // exactly. That is why the detail variants need their own entries even though they map to
        // the same view class.
        Noah.defineInfoView(CollectionViewSpec.class, JCollectionView.class);
        Noah.defineInfoView(DetailCollectionViewSpec.class, JCollectionView.class);
        Noah.defineInfoView(EntityViewSpec.class, JEntityView.class);
        Noah.defineInfoView(DetailEntityViewSpec.class, JEntityView.class);
        Noah.defineInfoView(TextViewSpec.class, JTextView.class);
        Noah.defineInfoView(DirectoryViewSpec.class, JDirectoryView.class);

        // Only the element class is stored here. createActionElement instantiates it through its
        // no-argument constructor and builds the model from the spec's own model class.
        Noah.defineActionElement(ActionButtonSpec.class, JActionButton.class);

        Noah.defineMessageView(JMessageView.class);

        // Unlike the other entries, the help system is created right away, and this one instance
        // is what every getHelpSystem caller receives.
        Noah.defineHelpSystem(new NoahHelpSystem());

        Noah.defineSoundMedia(MemorySoundMedia.class);

        // Form and column elements are keyed by the Class object itself. createFormElement and
        // createColumnElement match the spec's exact runtime class, so a spec subclass needs its
        // own line.
        Noah.defineFormElement(DateFieldSpec.class, DateElement.class);
        // Time specs use DateElementText in forms but TimeColumnElement in columns. The two
        // registries are independent and can pair a spec with unrelated classes.
        Noah.defineFormElement(TimeFieldSpec.class, DateElementText.class);
        Noah.defineFormElement(NumberFieldSpec.class, NumberElement.class);
        Noah.defineFormElement(BooleanFieldSpec.class, BooleanElement.class);
        Noah.defineFormElement(StringFieldSpec.class, StringElement.class);
        Noah.defineFormElement(OptionsFieldSpec.class, OptionsElement.class);
        // Label, sound and password specs get form elements only. With no column entry,
        // createColumnElement gets null from the map, and the resulting exception is rethrown as a
        // NoahException.
        Noah.defineFormElement(LabelFieldSpec.class, LabelElement.class);
        Noah.defineFormElement(SoundFieldSpec.class, SoundElement.class);
        Noah.defineFormElement(PasswordFieldSpec.class, PasswordElement.class);

        Noah.defineColumnElement(DateFieldSpec.class, DateColumnElement.class);
        Noah.defineColumnElement(TimeFieldSpec.class, TimeColumnElement.class);
        Noah.defineColumnElement(NumberFieldSpec.class, NumberColumnElement.class);
        Noah.defineColumnElement(BooleanFieldSpec.class, BooleanColumnElement.class);
        Noah.defineColumnElement(StringFieldSpec.class, StringColumnElement.class);
        Noah.defineColumnElement(OptionsFieldSpec.class, OptionsColumnElement.class);
        
        // "flat" is the name that createUITheme must be given to build this theme. The theme class
        // is called with the caller's levelCount as its int argument.
        Noah.defineUITheme("flat", FlatUITheme.class);

        // Each of these single-slot definitions overwrites the previous constructor, so a later
        // call with another class replaces the default for the whole JVM.
        Noah.defineClientFrame(JClientFrame.class);

        Noah.defineServerConsole(JServerConsole.class);

        Noah.defineApplicationServer(NoahApplicationServer.class);

        Noah.defineLoginContext(NoahLoginContext.class);

        Noah.defineApplicationClient(NoahApplicationClient.class);

        Noah.defineScriptingContext(NoahScriptingContext.class);

        System.setProperty("swing.aatext", "true");
        // Tooltips on every Swing component in the JVM appear 250 milliseconds after the pointer
        // rests.
        ToolTipManager.sharedInstance().setInitialDelay(250);
        StringDictionary stringDictionary = StringDictionary.getInstance();
        try
        {
            // Loads strings by resource base name into the shared dictionary. Any exception is
            // swallowed, so class initialization still completes, but the dictionary lacks these
            // strings.
            stringDictionary.loadStrings("com.elvovia.noah.resources.strings");
        }
        catch (Exception e){}
    }
}
