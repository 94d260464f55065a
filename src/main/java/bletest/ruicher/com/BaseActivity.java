/*
 * Assigns each @InjectView field declared in a subclass the view findViewById returns for the
 * annotation's value. The walk runs from the runtime class up to, but not including, BaseActivity,
 * so fields of BaseActivity and its ancestors are never injected, and an id with no view leaves
 * the field null.
 */
package bletest.ruicher.com;

import android.app.Activity;
import android.os.Bundle;

import bletest.ruicher.com.Retention.InjectView;

import java.lang.reflect.Field;

/**
 * onCreate 中为标注 @InjectView 的字段赋值 findViewById(value)，布局需在此之前设置
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<?> c = getClass(); c != BaseActivity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                InjectView inject = field.getAnnotation(InjectView.class);
                if (inject != null) {
                    try {
                        field.setAccessible(true);
                        field.set(this, findViewById(inject.value()));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
