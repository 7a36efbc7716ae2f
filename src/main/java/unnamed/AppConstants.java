/*
 * Holds compile-time build constants: boolean switches, the application id, build type and flavor,
 * version code and name, a home path, a timeout in seconds and an SDK version string. Every field
 * is public static final, so primitive and String values are inlined into the classes that read
 * them, and those classes must be rebuilt when a value changes.
 */
package unnamed;

public final class AppConstants {
  public static final boolean flagA = true;
  public static final boolean flagB = true;
  public static final boolean flagC = false;
  public static final boolean flagD = false;
  public static final boolean flagE = true;
  public static final boolean flagF = true;
  public static final boolean flagLowerA = false;
  public static final String packageName = "com.zungfu.teamwork";
  public static final String buildType = "release";
  public static final String flavor = "clientProduction";
  /**
   * The integer version code equals the last dot-separated part of versionName (271).
   */
  public static final int versionCode = 271;
  public static final String versionName = "3.17.10.271";
  public static final boolean flagG = true;
  public static final boolean flagH = true;
  public static final boolean flagI = false;
  public static final boolean flagJ = false;
  public static final String homePath = "home/app?platform=android";
  public static final boolean flagL = false;
  public static final String defaultSuffix = "";
  public static final boolean flagN = false;
  public static final int timeoutSeconds = 60;
  public static final String fallbackLabel = "";
  public static final String sdkVersion = "6.1.2";
  public static final boolean flagR = true;
  public static final boolean flagS = false;
  public static final boolean flagT = false;
  public static final boolean flagU = false;
  public static final boolean flagV = false;
  public static final boolean flagW = true;
  public static final boolean flagX = false;
  public static final boolean flagY = false;
  public static final boolean flagZ = true;
}
