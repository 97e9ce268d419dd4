package expo.modules.av;

import org.unimodules.core.interfaces.Package;

/**
 * Stand-in for expo-av's package: its Android code needs com.yqritc:android-scalablevideoview, which no registry here serves.
 * It implements Package and nothing else, so it registers no modules.
 */
public class AVPackage implements Package {
}
