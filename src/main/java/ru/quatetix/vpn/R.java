package ru.quatetix.vpn;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int aurora_bg = 0x7f05001d;

    // Фирменная палитра
    public static int brand_ink = 0x7f050022;
    public static int brand_yellow = 0x7f050023;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_logo_fg = 0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class style {
    private style() {}
    public static int Theme_Aurora = 0x7f0e010a;
  }

  public static final class xml {
    private xml() {}
    public static int file_paths = 0x7f100000;
  }
}
