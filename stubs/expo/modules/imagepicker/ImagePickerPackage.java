package expo.modules.imagepicker;

import org.unimodules.core.interfaces.Package;

/**
 * Stand-in for expo-image-picker's package: its Android code needs com.theartofdev.edmodo:android-image-cropper, which no registry here serves.
 * It implements Package and nothing else, so it registers no modules.
 */
public class ImagePickerPackage implements Package {
}
