/*
 * The host's runner: Robolectric as the device. The app ships Apache HttpClient 4.5 (org.apache.http),
 * while the Android framework jar that Robolectric loads carries a few older org.apache.http classes
 * of its own. On a device the app's copy is the one it uses, so the whole package is left to the
 * app's class path here instead of being taken from the framework jar.
 */
package jp.selvonia.hotel2.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }
}
