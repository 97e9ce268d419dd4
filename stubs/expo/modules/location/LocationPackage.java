package expo.modules.location;

import org.unimodules.core.interfaces.Package;

/**
 * Stand-in for expo-location's package: its Android code needs io.nlopez.smartlocation:library, which no registry here serves.
 * It implements Package and nothing else, so it registers no modules.
 */
public class LocationPackage implements Package {
}
