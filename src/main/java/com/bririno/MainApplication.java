/*
 * Supplies the React Native host for the app. There is one Host per Application; it turns on
 * developer support only in debug builds and lists the packages the bridge loads.
 */
package com.bririno;

import android.app.Application;

import com.bririno.generated.BasePackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.priverix.stripepayments.StripePaymentsPackage;

import org.unimodules.adapters.react.ModuleRegistryAdapter;
import org.unimodules.adapters.react.ReactModuleRegistryProvider;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Built once with the Application and returned by every getReactNativeHost call, so the whole
     * process shares one host.
     */
    private final Host mReactNativeHost = new Host(this);

    @Override
    public Host getReactNativeHost() {
        return mReactNativeHost;
    }

    public static class Host extends ReactNativeHost {

        Host(Application application) {
            super(application);
        }

        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        public List<ReactPackage> getPackages() {
            // The list order sets which package registers first. The last entry exposes the
            // generated unimodules package list through a module registry.
            return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new BririnoPackage(),
                new StripePaymentsPackage(),
                new ModuleRegistryAdapter(new ReactModuleRegistryProvider(new BasePackageList().getPackageList()))
            );
        }
    }
}
