package app.eventbus;

import org.greenrobot.eventbus.ThreadMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link Subscribe} under the name its subscribers use.
 */
@Subscribe
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface j_2 {
    ThreadMode threadMode() default ThreadMode.POSTING;
}
