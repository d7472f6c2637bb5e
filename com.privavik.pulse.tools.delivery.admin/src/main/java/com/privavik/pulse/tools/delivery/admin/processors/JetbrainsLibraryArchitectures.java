/*
 * Fixed table of three desktop targets. Each has p2 os, arch and ws values, an installable-unit id
 * suffix, a display name and an LDAP filter. Each filter matches its os with either x86 or x86_64
 * as the arch, although the arch field is always x86_64.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

enum JetbrainsLibraryArchitectures {
  WINDOWS_X86_64("win32", "x86_64", "win32", ".windows",
      "Windows",
      "(&(osgi.os=win32)(|(osgi.arch=x86)(osgi.arch=x86_64)))"),
  LINUX_X86_64("linux", "x86_64", "gtk", ".linux", "Linux",
      "(&(osgi.os=linux)(|(osgi.arch=x86)(osgi.arch=x86_64)))"),
  MACOSX_X86_64("macosx", "x86_64", "cocoa", ".macosx", "Mac OSX Cocoa 64-bit",
      "(&(osgi.os=macosx)(|(osgi.arch=x86)(osgi.arch=x86_64)))");

  final String os;
  final String arch;
  final String ws;
  final String iuSuffix;
  final String pretty;
  final String filter;

  private JetbrainsLibraryArchitectures(String os, String arch, String ws,
      String iuSuffix, String pretty, String filter) {
    this.os = os;
    this.arch = arch;
    this.ws = ws;
    this.iuSuffix = iuSuffix;
    this.pretty = pretty;
    this.filter = filter;
  }

  public String getOS() {
    return os;
  }

  public String getArch() {
    return arch;
  }

  public String getWS() {
    return ws;
  }

  public String getIUSuffix() {
    return iuSuffix;
  }

  public String toPrettyString() {
    return pretty;
  }

  public String getFilter() {
    return filter;
  }

  /**
   * Joins os, arch and ws with hyphens, so MACOSX_X86_64 gives "macosx-x86_64-cocoa" and
   * WINDOWS_X86_64 gives "win32-x86_64-win32".
   */
  public String toFileNameString() {
    return new StringBuilder().append(emptyIfNull(getOS())).append("-")
        .append(emptyIfNull(getArch())).append("-")
        .append(emptyIfNull(getWS())).toString();
  }

  /**
   * Every constant passes non-null strings, so this only matters if a null part is introduced; it
   * then turns into an empty segment between the hyphens rather than the text "null".
   */
  private String emptyIfNull(String s) {
    if (s == null)
      return "";
    return s;

  }

}
