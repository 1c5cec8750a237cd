/*
 * Kept at runtime for reflection; the ANNOTATION_TYPE target is what lets EventHandler,
 * EventSubscribe and EventSubscriber carry it, and threadMode defaults to POSTING, delivery on the
 * posting thread.
 */
package app.eventbus;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public one-argument method as a subscriber of the argument's type on {@link EventBus}.
 * The other subscribe annotations carry this one, and the bus treats them alike.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface Subscribe {
    ThreadMode threadMode() default ThreadMode.POSTING;
}
