package app.exception;

import com.fasterxml.jackson.core.io.CharTypes;

/**
 * Element of a path to a value: the root, an array element or an object property.
 */
public abstract class PathElement
{
    /**
     * Values stored in _kind. Any other value prints as an object in toString but as "?" from
     * getKindName.
     */
    protected final static int IS_ROOT = 0;
    protected final static int IS_ARRAY = 1;
    protected final static int IS_OBJECT = 2;

    /**
     * Index of element within its parent.
     */
    protected int _index;

    protected int _kind;

    protected PathElement() { }

    public final boolean isRoot() {
        return _kind == IS_ROOT;
    }

    public final boolean isArray() {
        return _kind == IS_ARRAY;
    }

    public final boolean isObject() {
        return _kind == IS_OBJECT;
    }

    /**
     * Accessor for name of object property that references this element,
     * if applicable; null if not.
     */
    public abstract String getKey();
    

    /**
     * Accessor for matching index of element in its parent;
     * 0 if the stored index is negative.
     */
    public final int getIndex() {
        // A negative stored index is reported as 0.
        return (_index < 0) ? 0 : _index;
    }

    /**
     * One-based position taken from the raw index: index 2 gives 3, and index -1 gives 0.
     */
    public final int getPosition() { return _index+1; }

    public String getKindName()
    {
        switch (_kind) {
        case IS_ROOT:
            return "root";
        case IS_ARRAY:
            return "Array";
        case IS_OBJECT:
            return "Object";
        }
        return "?";
    }

    @Override
public String toString() 
{
    StringBuilder sb = new StringBuilder(64);
    switch (_kind) {
    case IS_ROOT:
        sb.append("/");
        break;
    case IS_ARRAY:
        sb.append('[');
        sb.append(getIndex());
        sb.append(']');
        break;
    // Also reached for any unknown kind. The key is escaped and quoted, as in {"name"}. A null key
    // prints {?}.
    default:
        sb.append('{');
        String str = getKey();
        if (str != null) {
            sb.append('"');
            CharTypes.appendQuoted(sb, str);
            sb.append('"');
        } else {
            sb.append('?');
        }
        sb.append('}');
    }
    return sb.toString();
}
}
