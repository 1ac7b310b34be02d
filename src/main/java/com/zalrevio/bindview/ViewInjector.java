package com.zalrevio.bindview;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Binds an activity to its layout without annotations, by one naming rule:
 * a resource is named by the words of its Java name, in lower case, joined by '_' (a field's
 * leading 'm' dropped), and a click is named by the view's android:tag.
 * <ul>
 * <li>layout: the activity's class, AdsActivity -> R.layout.ads_activity, set as content view;</li>
 * <li>views: each View field, mImageView -> R.id.image_view;</li>
 * <li>clicks: a bound view with android:tag="image" calls the activity's public
 * onClick(String) with "image".</li>
 * </ul>
 */
public class ViewInjector {

    public static void inject(Activity activity) {
        Class<?> cls = activity.getClass();
        activity.setContentView(resId(activity, cls.getSimpleName(), "layout"));
        try {
            for (Field field : cls.getDeclaredFields()) {
                if (!View.class.isAssignableFrom(field.getType())) continue;
                View view = activity.findViewById(resId(activity, field.getName().replaceFirst("^m(?=[A-Z])", ""), "id"));
                field.setAccessible(true);
                field.set(activity, view);
                if (view.getTag() instanceof String) {
                    String name = (String) view.getTag();
                    view.setOnClickListener(v -> {
                        try {
                            cls.getMethod("onClick", String.class).invoke(activity, name);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int resId(Activity activity, String javaName, String type) {
        String name = javaName.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}
