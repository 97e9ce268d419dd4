/*
 * Lists the Expo unimodule packages the app loads. Each call to getPackageList builds a new
 * instance of every package, so callers should fetch the list once and reuse it rather than expect
 * shared objects between calls.
 */
package com.bririno.generated;

import expo.modules.application.ApplicationPackage;
import expo.modules.av.AVPackage;
import expo.modules.constants.ConstantsPackage;
import expo.modules.errorrecovery.ErrorRecoveryPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.font.FontLoaderPackage;
import expo.modules.haptics.HapticsPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.imagepicker.ImagePickerPackage;
import expo.modules.keepawake.KeepAwakePackage;
import expo.modules.lineargradient.LinearGradientPackage;
import expo.modules.location.LocationPackage;
import expo.modules.permissions.PermissionsPackage;
import expo.modules.securestore.SecureStorePackage;
import expo.modules.sqlite.SQLitePackage;
import expo.modules.webbrowser.WebBrowserPackage;

import org.unimodules.core.interfaces.Package;

import java.util.Arrays;
import java.util.List;

public class BasePackageList {
  /**
   * Arrays.asList gives a fixed-size list, so callers can replace entries but cannot add or remove
   * packages; adding a module means adding an entry here.
   */
  public List<Package> getPackageList() {
    return Arrays.<Package>asList(
        new KeepAwakePackage(),
        new SQLitePackage(),
      new ApplicationPackage(),
      new AVPackage(),
      new ConstantsPackage(),
      new ErrorRecoveryPackage(),
      new FileSystemPackage(),
      new FontLoaderPackage(),
      new HapticsPackage(),
      new ImageLoaderPackage(),
      new PermissionsPackage(),
      new ImagePickerPackage(),
      new LinearGradientPackage(),
      new LocationPackage(),
      new SecureStorePackage(),
      new WebBrowserPackage()
    );
  }
}
