package android.support.a;

/**
 * Holds integer constants only; nothing in this class is computed at run time.
 */
public final class a_2 {

  public static final class b {
    /**
     * Each FontFamily_* constant below is a position in this array, not an id. For example,
     * FontFamily_fontProviderQuery = 5 selects the sixth entry.
     */
    public static final int[] FontFamily = new int[] {
        2130903194,
        2130903195,
        2130903196,
        2130903197,
        2130903198,
        2130903199
    };
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;

    public static final int[] FontFamilyFont = new int[] {
        16844082,
        16844083,
        16844095,
        2130903192,
        2130903200,
        2130903201
    };
    public static final int FontFamilyFont_android_font = 0;
    /**
     * Indexes follow the array order, not the name order: android_fontWeight is 1 and
     * android_fontStyle is 2. Reordering the array means renumbering these constants.
     */
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 3;
    public static final int FontFamilyFont_fontStyle = 4;
    public static final int FontFamilyFont_fontWeight = 5;
  }

  /**
   * View id constants. The values are distinct and ascend in the same order as the names.
   */
  public static final class a_3 {
    public static final int action_container = 2131230734;
    public static final int action_divider = 2131230736;
    public static final int action_image = 2131230737;
    public static final int action_text = 2131230743;
    public static final int actions = 2131230744;
    public static final int async = 2131230750;
    public static final int blocking = 2131230754;
    public static final int chronometer = 2131230763;
    public static final int forever = 2131230796;
    public static final int icon = 2131230802;
    public static final int icon_group = 2131230803;
    public static final int info = 2131230806;
    public static final int italic = 2131230808;
    public static final int line1 = 2131230812;
    public static final int line3 = 2131230813;
    public static final int normal = 2131230825;
    public static final int notification_background = 2131230826;
    public static final int notification_main_column = 2131230827;
    public static final int notification_main_column_container = 2131230828;
    public static final int right_icon = 2131230840;
    public static final int right_side = 2131230841;
    public static final int tag_transition_group = 2131230884;
    public static final int text = 2131230885;
    public static final int text2 = 2131230886;
    public static final int time = 2131230893;
    public static final int title = 2131230894;
  }
}
