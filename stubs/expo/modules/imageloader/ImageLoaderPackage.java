package expo.modules.imageloader;

import org.unimodules.core.interfaces.Package;

/**
 * Stand-in for expo-image-loader's package: its Android code needs both Glide and Fresco, two whole image pipelines, far more than a small dependency.
 * It implements Package and nothing else, so it registers no modules.
 */
public class ImageLoaderPackage implements Package {
}
