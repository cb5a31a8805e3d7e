package com.fennenor.ebook;

public final class R {
 public static final class drawable {
  public static final int app_icon=0x7f010000;
  public static final int offline_icon=0x7f010001;
  public static final int pn_refresh=0x7f010002;
 }
 public static final class style {
  public static final int AppTheme=0x7f020000;
 }
}
