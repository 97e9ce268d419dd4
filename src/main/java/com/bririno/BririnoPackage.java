/*
 * Registers the app's two native modules, NotificationChannelModule and PhoneModule, with React
 * Native, and adds no view managers.
 */
package com.bririno;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BririnoPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext context) {
        // Each call builds new module instances bound to the given context.
        return Arrays.<NativeModule>asList(new NotificationChannelModule(context), new PhoneModule(context));
    }
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext context) {
        return Collections.emptyList();
    }
}
