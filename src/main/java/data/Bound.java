package data;

/**
 * Marker interface indicating a class whose properties should be
 * bound with {@link BeanEventAspect} using Javabeans PropertyChangeEvents.
 * @see BeanEventAspect
 */
public @interface Bound { }
