package net.renvezo.sleepstore;

public final class R {
  private R() {
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_sleepstore = 2131165339;
  }

  public static final class string {
    private string() {
    }

    public static int about_title = 2131623963;
    public static int amazon_appstore = 2131623964;
    public static int apkmirror = 2131623966;
    public static int apkpure = 2131623967;
    public static int app_name = 2131623968;
    public static int appgallery = 2131623970;
    public static int aptoide = 2131623971;
    public static int aurora_store = 2131623972;
    public static int close = 2131623995;
    public static int droidify = 2131623996;
    public static int fdroid = 2131624002;
    public static int framework_active = 2131624003;
    public static int framework_hint = 2131624004;
    public static int framework_inactive = 2131624005;
    public static int galaxy_store = 2131624006;
    public static int getapps = 2131624007;
    public static int language = 2131624011;
    public static int license_text = 2131624012;
    public static int licenses = 2131624013;
    public static int module_description = 2131624060;
    public static int neo_store = 2131624135;
    public static int not_installed = 2131624136;
    public static int obtainium = 2131624137;
    public static int open_store = 2131624138;
    public static int play_store = 2131624144;
    public static int protection_body = 2131624145;
    public static int protection_title = 2131624146;
    public static int repair_apply = 2131624147;
    public static int repair_description = 2131624148;
    public static int repair_found = 2131624149;
    public static int repair_none = 2131624150;
    public static int repair_result = 2131624151;
    public static int repair_scan = 2131624152;
    public static int repair_title = 2131624153;
    public static int repair_unavailable = 2131624154;
    public static int rustore = 2131624155;
    public static int scope_notice = 2131624156;
    public static int setup_body = 2131624161;
    public static int setup_title = 2131624162;
    public static int source_code = 2131624165;
    public static int store_unavailable = 2131624167;
    public static int system_language = 2131624168;
    public static int taptap = 2131624169;
    public static int uptodown = 2131624170;
    public static int version = 2131624171;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_SleepStore = 2131690320;
  }

  public static final class xml {
    private xml() {
    }

    public static int backup_rules = 2131820544;
    public static int locales_config = 2131820545;
  }
}
