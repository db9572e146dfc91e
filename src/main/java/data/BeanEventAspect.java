package data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;

/**
 * Makes the classes marked {@link Bound} fire a JavaBeans
 * PropertyChangeEvent after each call of one of their setters.
 */
@Aspect
public class BeanEventAspect {

    /**
     * Base class of {@link Bound} beans, holding their listeners.
     */
    public static class BoundBean {
        /** The listeners of this bean. */
        private final transient PropertyChangeSupport support = new PropertyChangeSupport(this);

        /**
         * @param l Listener to every property.
         */
        public void addPropertyChangeListener(final PropertyChangeListener l) {
            support.addPropertyChangeListener(l);
        }

        /**
         * @param l Listener to remove.
         */
        public void removePropertyChangeListener(final PropertyChangeListener l) {
            support.removePropertyChangeListener(l);
        }

        /**
         * @param property The property listened to.
         * @param l Listener to that property.
         */
        public void addPropertyChangeListener(final String property, final PropertyChangeListener l) {
            support.addPropertyChangeListener(property, l);
        }

        /**
         * @param property The property listened to.
         * @param l Listener to remove.
         */
        public void removePropertyChangeListener(final String property, final PropertyChangeListener l) {
            support.removePropertyChangeListener(property, l);
        }

        /**
         * Tells the listeners that a property has been set.
         * @param property The property's name.
         * @param value Its new value.
         */
        void firePropertyChange(final String property, final Object value) {
            // The old value is always null, so PropertyChangeSupport never drops the event as
            // unchanged; every setter call fires, even one that sets the same value again.
            support.firePropertyChange(property, null, value);
        }
    }

    /**
     * Fires the change of the property that a setter of a {@link Bound}
     * class has just set.
     * @param jp The setter's call.
     */
    @AfterReturning("execution(public void set*(*)) && @within(data.Bound) && this(data.BeanEventAspect.BoundBean)")
    public void propertySet(final JoinPoint jp) {
        // The pointcut only matches names starting with "set", so dropping three characters leaves
        // the property part: "setISI" gives "ISI", "setOnTime" gives "OnTime".
        final String name = jp.getSignature().getName().substring(3);
        // JavaBeans naming: a name whose first two letters are capitals stays as it is ("ISI");
        // otherwise only the first letter is lowered ("OnTime" becomes "onTime").
        final String property = name.length() > 1 && Character.isUpperCase(name.charAt(1))
                ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
        ((BoundBean) jp.getThis()).firePropertyChange(property, jp.getArgs()[0]);
    }
}
