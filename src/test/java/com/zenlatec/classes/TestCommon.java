package com.zenlatec.classes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * On a device every start of the app is a new process with its classes' static state fresh.
 * Robolectric keeps one class loader for the tests of a configuration, so the app's static state
 * would carry from test to test. Robolectric creates this class (named after the application
 * class, with "Test" in front) instead of Common for each test: it puts the static fields of the
 * app's classes that hold state back to what they were at the first start, then starts as Common.
 * Common's crash handler ends the process; here that would end the test JVM, so what escapes the
 * app's threads is kept for the test to fail with, and the handler is kept for the test of it.
 */
public class TestCommon extends Common {

    private static final String[] STATEFUL = {"com.zenlatec.classes.Common", "com.zenlatec.services.RouteMobileService",
            "com.zenlatec.Login", "com.zenlatec.PrinterActivity", "com.zenlatec.PrinterActivity_ImagePrint",
            "com.zenlatec.PrinterSelection", "com.zenlatec.ViewReminder", "com.zenlatec.classes.BadgeTabManager",
            "com.zenlatec.classes.DatabaseHelperOldLogout", "com.zenlatec.permissions.PermissionsActivity"};
    private static Map<Field, Object> fresh;
    /** Common's crash handler, which ends the process (here: the test JVM) after logging. */
    public static Thread.UncaughtExceptionHandler appCrashHandler;
    /** What escaped a thread of the app instead; the tests fail with it. */
    public static volatile Throwable uncaught;

    @Override
    public void onCreate() {
        try {
            if (fresh == null) {
                fresh = new HashMap<>();
                for (String name : STATEFUL) {
                    for (Field field : Class.forName(name).getDeclaredFields()) {
                        int modifiers = field.getModifiers();
                        if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                            field.setAccessible(true);
                            fresh.put(field, field.get(null));
                        }
                    }
                }
            } else {
                for (Map.Entry<Field, Object> entry : fresh.entrySet()) {
                    entry.getKey().set(null, entry.getValue());
                }
            }
            // FileProvider keeps the folders it resolved (each test has its own), where a new process resolves them again
            Field paths = Class.forName("androidx.core.content.FileProvider").getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught = e);
    }
}
