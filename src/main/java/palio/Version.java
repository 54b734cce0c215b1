/*
 * Reads version attributes from the manifests of lib/jPalio.jar and lib/jPalioModules.jar under
 * the configured base directory, once when the class is initialised, and keeps them in static
 * fields that the getters return unchanged. If the modules jar is missing or has no manifest, the
 * module versions take the core versions instead. Any value that was never read stays null.
 */
package palio;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import palio.config.PalioConfig;

public class Version 
{

private static String PALIO_IMPLEMENTATION_VERSION=null;
private static String PALIO_SPECIFICATION_VERSION=null;
private static String MODULES_IMPLEMENTATION_VERSION=null;
private static String MODULES_SPECIFICATION_VERSION=null;
private static String REQUIRED_DESIGNER_VERSION=null;        
private static String REQUIRED_DATABASE_VERSION=null;        
static {
  // An IOException from either jar is printed and swallowed. A failure on the second jar keeps the
  // core values but skips the fallback below, so both module versions stay null.
  try {
    // readJARManifest returns null when the file does not exist or has no manifest entry, and then
    // all four core fields stay null.
    Properties p = Utils.readJARManifest(new File(PalioConfig.getBaseDir(), "lib/jPalio.jar"));
    if (p != null) {
      PALIO_IMPLEMENTATION_VERSION = p.getProperty("Implementation-Version");        
      PALIO_SPECIFICATION_VERSION = p.getProperty("Specification-Version");        
      REQUIRED_DESIGNER_VERSION = p.getProperty("Required-Designer-Version");        
      REQUIRED_DATABASE_VERSION = p.getProperty("Required-Database-Version");        
    }
    p = Utils.readJARManifest(new File(PalioConfig.getBaseDir(),"lib/jPalioModules.jar"));
    if (p != null) {
      MODULES_IMPLEMENTATION_VERSION = p.getProperty("Implementation-Version");        
      MODULES_SPECIFICATION_VERSION = p.getProperty("Specification-Version");        
    } else {
      // Without a modules jar the core values are copied, so these are null too when the core
      // manifest was also missing.
      MODULES_IMPLEMENTATION_VERSION = PALIO_IMPLEMENTATION_VERSION;        
      MODULES_SPECIFICATION_VERSION = PALIO_SPECIFICATION_VERSION;        
    }      
  } catch (IOException e) {e.printStackTrace();}      
          
}
  
public static String getSpecificationVersion() {return PALIO_SPECIFICATION_VERSION;}

public static String getImplementationVersion() {return PALIO_IMPLEMENTATION_VERSION;}

public static String getModulesImplementationVersion() {return MODULES_IMPLEMENTATION_VERSION;}

public static String getModulesSpecificationVersion() {return MODULES_SPECIFICATION_VERSION;}

public static String getRequiredDesignerVersion() {return REQUIRED_DESIGNER_VERSION;}

public static String getRequiredDatabaseVersion() {return REQUIRED_DATABASE_VERSION;}

}
