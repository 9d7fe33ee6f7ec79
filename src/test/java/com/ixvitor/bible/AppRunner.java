package com.ixvitor.bible;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a device does: the manifest's content providers, androidx.startup's
 * WorkManager initializer among them, are created before BibleSyncApplication.onCreate.
 * Robolectric makes a new application for every test, so WorkManager, androidx.startup and
 * the app's own singletons forget the previous one first.
 */
public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    private Sandbox sandbox;

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        this.sandbox = sandbox;
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        forget(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", "sDelegatedInstance");
        forget(loader, "androidx.startup.AppInitializer", "sInstance");
        forget(loader, "com.ixvitor.bible.bible.ui.BibleServices", "singleton");
        forget(loader, "com.ixvitor.bible.bible.ui.NavigationDiagnostics", "log");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    /**
     * Closes the finished test's activities and stops its app services first, so that neither
     * their observers nor their background work reach the next test's main looper.
     */
    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        try {
            Class.forName("com.ixvitor.bible.bible.ui.AppDriver", true, sandbox.getRobolectricClassLoader())
                    .getMethod("finishActivities").invoke(null);
            Class<?> type = Class.forName("com.ixvitor.bible.bible.ui.BibleServices", true,
                    sandbox.getRobolectricClassLoader());
            Field field = type.getDeclaredField("singleton");
            field.setAccessible(true);
            Object services = field.get(null);
            if (services != null) {
                for (String name : new String[] {"repositoryExecutor", "catalogExecutor", "indexExecutor"}) {
                    ExecutorService executor = (ExecutorService) type.getMethod(name).invoke(services);
                    executor.shutdownNow();
                    executor.awaitTermination(5, TimeUnit.SECONDS);
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        super.afterTest(method, bootstrappedMethod);
    }

    /** The device's file system, as the app's own files need it (see DeviceLinux). */
    @Override
    protected Class<?>[] getExtraShadows(FrameworkMethod method) {
        return new Class<?>[] {DeviceLinux.class};
    }

    private static void forget(ClassLoader loader, String className, String... fields) throws Exception {
        Class<?> type = Class.forName(className, true, loader);
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
