package com.elvovia.noah.client.rich.theme;

import java.lang.reflect.Constructor;

import javax.swing.plaf.ComponentUI;

/**
 * A ComponentUIspec object specifies a user interface object that replaces the
 * standard user interface object for a particular level specified UIElementStyle object.
 * The ComponentUIspec object is applied to a UI component upon creation with the UIElementStyle.apply method.
 * <p>
 * The implementation accommodates user interface objects that have no parameters as well
 * as user interface objects that take parameters.
 * To specify a user interface object with no parameters, use null for both the parameterTypes
 * and the parameterValues arguments.
 */
public class ComponentUIspec {
    /**
     * The arrays are kept by reference, and the same parameterValues objects are passed to every
     * UI object this spec creates.
     */
    Class<?> componentClass;
    Class[] parameterTypes;
    Object[] parameterValues;

    /**
     * Construct a ComponentUIspec object.
     *
     * @param componentClass specification of Swing user interface object
     * @param parameterTypes array of the type of each argument in the user interface components constructor
     * @param parameterValues the actual values passed in to create the object
     */
    public ComponentUIspec(Class<?> componentClass, Class[] parameterTypes, Object[] parameterValues) {
        this.componentClass = componentClass;
        this.parameterTypes = parameterTypes;
        this.parameterValues = parameterValues;
    }

    /**
     * Create a user interface object based on the this specification of the object.
     *
     * @return newly created user interface object, or null if it could not be created
     */
    public ComponentUI createUI() {
        ComponentUI ui = null;
        // Null parameterTypes and parameterValues are accepted as an empty array, so a public
        // no-argument constructor is used. Only public constructors are found.
        try {
            // Create the UI object, locate the constructor that matches the specified parameter types.
            Constructor<?> constructor = componentClass.getConstructor(parameterTypes);

            // OK, now invoke the constructor just located.
            ui = (ComponentUI) constructor.newInstance(parameterValues);
        }
        catch (Exception ex) {
            // Any failure, including a non-ComponentUI class, is printed and yields null instead
            // of an exception.
            ex.printStackTrace();
        }
        return ui;
    }
}
