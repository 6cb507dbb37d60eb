package com.adobe.fre;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AIR runtime's FREObject (the host program; see README). It holds an
 * ActionScript value: an int, a Number, a Boolean, a String or null, or an object of a named class
 * whose properties are set and read by name.
 */
public class FREObject {
    private final Object mValue;
    private final String mClassName;
    private final Map<String, FREObject> mProperties = new LinkedHashMap<String, FREObject>();

    FREObject(Object value, String className) {
        mValue = value;
        mClassName = className;
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    public static FREObject newObject(double value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    /** A null value gives the ActionScript null. */
    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value, null);
    }

    /** An empty object of the class; the constructor arguments are not used. */
    public static FREObject newObject(String className, FREObject[] constructorArgs)
            throws FRETypeMismatchException, FREInvalidObjectException, FREASErrorException,
            FRENoSuchNameException, FREWrongThreadException {
        if (className == null) {
            throw new FRENoSuchNameException("no class name");
        }
        return new FREObject(null, className);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return number().intValue();
    }

    public double getAsDouble() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        return number().doubleValue();
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (!(mValue instanceof Boolean)) {
            throw new FRETypeMismatchException("not a Boolean: " + this);
        }
        return (Boolean) mValue;
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        if (mValue != null && !(mValue instanceof String) || mClassName != null) {
            throw new FRETypeMismatchException("not a String: " + this);
        }
        return (String) mValue;
    }

    /** The property's value, or null when the object has no such property. */
    public FREObject getProperty(String name) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREWrongThreadException {
        return mProperties.get(name);
    }

    public void setProperty(String name, FREObject value) throws FRETypeMismatchException,
            FREInvalidObjectException, FREASErrorException, FRENoSuchNameException, FREReadOnlyException,
            FREWrongThreadException {
        if (mClassName == null) {
            throw new FRETypeMismatchException("a primitive value has no properties");
        }
        mProperties.put(name, value);
    }

    private Number number() throws FRETypeMismatchException {
        if (!(mValue instanceof Number)) {
            throw new FRETypeMismatchException("not a Number: " + this);
        }
        return (Number) mValue;
    }

    /** The value in readable form: strings quoted, objects with their properties. */
    @Override
    public String toString() {
        if (mClassName == null) {
            return mValue instanceof String ? "\"" + mValue + "\"" : String.valueOf(mValue);
        }
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, FREObject> property : mProperties.entrySet()) {
            text.append(text.length() > 1 ? ", " : "").append(property.getKey()).append(": ")
                    .append(property.getValue());
        }
        return text.append("}").toString();
    }
}
