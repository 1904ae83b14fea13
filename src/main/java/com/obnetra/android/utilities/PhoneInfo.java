/*
 * Maps the phone's mobile network and default locale to a country label, and reports screen
 * density and connection type, all through static methods. Three lookup tables are filled once in
 * the static initializer and only read afterwards. getMcc and getMnc split the operator code that
 * TelephonyManager reports. getCountry passes the MCC, or with easyGuess an MCC taken from the
 * locale, through mcc2country and mcc2ccc to build "Name (+n)", and getCountries builds the same
 * form for every table entry. The initializer and the device queries read QikApp.appContext, so
 * that context must be set before this class is first touched.
 */
package com.obnetra.android.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.obnetra.android.QikApp;
import com.obnetra.android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

public class PhoneInfo {
    
    /**
     * Log tag that getMcc, getMnc and getCountry pass to QLog.
     */
    private static final String TAG = "PhoneInfo";

    /**
     * Keys are Locale.toString() forms such as "en_US" or "ja_JP_JP" and must match exactly, case
     * included. Several locales share one MCC: "en_SG" and "zh_SG" both give 525, and "fr_CH",
     * "de_CH" and "it_CH" all give 228. Only getCountry reads this table, and only when its
     * easyGuess flag is set.
     */
    private static HashMap<String, Integer> locale2mcc = new HashMap<String, Integer>();
    /**
     * MCC to the number printed after "+" in country labels. Values are not unique: 302, 310 and
     * 311 all give 1, and 250 and 401 both give 7. So the table cannot be inverted to recover a
     * single MCC from the printed number.
     */
    private static HashMap<Integer, Integer> mcc2ccc = new HashMap<Integer, Integer>();
    /**
     * MCC to a display name read from string resources. Each name is resolved once, with the
     * context configuration in force at class initialization, so a later language change does not
     * update the stored text. Some resources repeat under several MCCs, such as 404 and 405 for
     * R.string.india or 424, 430 and 431 for R.string.united_arab_emirates; getCountries collapses
     * such repeats.
     */
    private static HashMap<Integer, String> mcc2country = new HashMap<Integer, String>();

    static {
        // Locale table used only as a fallback source of an MCC. If the default locale is missing
        // here and the network MCC is also unavailable, getCountry returns its fixed United States
        // text.
        locale2mcc.put("sq_AL", 276);
        locale2mcc.put("ar_DZ", 603);
        locale2mcc.put("ar_BH", 426);
        locale2mcc.put("ar_EG", 602);
        locale2mcc.put("ar_IQ", 418);
        locale2mcc.put("ar_JO", 416);
        locale2mcc.put("ar_KW", 419);
        locale2mcc.put("ar_LB", 415);
        locale2mcc.put("ar_LY", 606);
        locale2mcc.put("ar_MA", 604);
        locale2mcc.put("ar_OM", 422);
        locale2mcc.put("ar_QA", 427);
        locale2mcc.put("ar_SA", 420);
        locale2mcc.put("ar_SD", 634);
        locale2mcc.put("ar_TN", 605);
        locale2mcc.put("ar_AE", 424);
        locale2mcc.put("ar_YE", 421);
        locale2mcc.put("be_BY", 257);
        locale2mcc.put("bg_BG", 284);
        locale2mcc.put("ca_ES", 214);
        locale2mcc.put("zh_CN", 460);
        locale2mcc.put("zh_HK", 454);
        locale2mcc.put("zh_SG", 525);
        locale2mcc.put("zh_TW", 466);
        locale2mcc.put("hr_HR", 219);
        locale2mcc.put("cs_CZ", 230);
        locale2mcc.put("da_DK", 238);
        locale2mcc.put("nl_BE", 206);
        locale2mcc.put("nl_NL", 204);
        locale2mcc.put("en_AU", 505);
        locale2mcc.put("en_CA", 302);
        locale2mcc.put("en_IN", 404);
        locale2mcc.put("en_IE", 272);
        locale2mcc.put("en_MT", 278);
        locale2mcc.put("en_NZ", 530);
        locale2mcc.put("en_PH", 515);
        locale2mcc.put("en_SG", 525);
        locale2mcc.put("en_ZA", 655);
        locale2mcc.put("en_GB", 234);
        locale2mcc.put("en_US", 310);  // Note another US code is 311.
        locale2mcc.put("et_EE", 248);
        locale2mcc.put("fi_FI", 244);
        locale2mcc.put("fr_BE", 206);
        locale2mcc.put("fr_CA", 302);
        locale2mcc.put("fr_FR", 208);
        locale2mcc.put("fr_LU", 270);
        locale2mcc.put("fr_CH", 228);
        locale2mcc.put("de_AT", 232);
        locale2mcc.put("de_DE", 262);
        locale2mcc.put("de_LU", 270);
        locale2mcc.put("de_CH", 228);        
        locale2mcc.put("el_CY", 280);
        locale2mcc.put("el_GR", 202);
        locale2mcc.put("iw_IL", 425);
        locale2mcc.put("hi_IN", 404);
        locale2mcc.put("hu_HU", 216);
        locale2mcc.put("is_IS", 274);
        locale2mcc.put("in_ID", 510);
        locale2mcc.put("ga_IE", 272);
        locale2mcc.put("it_IT", 222);
        locale2mcc.put("it_CH", 228);        
        locale2mcc.put("ja_JP", 440);  // Note another JP code is 441.
        locale2mcc.put("ja_JP_JP", 440);
        locale2mcc.put("ko_KR", 450);
        locale2mcc.put("lv_LV", 247);
        locale2mcc.put("lt_LT", 246);
        locale2mcc.put("mk_MK", 294);
        locale2mcc.put("ms_MY", 502);
        locale2mcc.put("mt_MT", 278);
        locale2mcc.put("no_NO", 242);
        locale2mcc.put("no_NO_NY", 242);
        locale2mcc.put("pl_PL", 260);
        locale2mcc.put("pt_BR", 724);
        locale2mcc.put("pt_PT", 268);
        locale2mcc.put("ro_RO", 226);
        locale2mcc.put("ru_RU", 250);
        locale2mcc.put("sr_BA", 218);
        locale2mcc.put("sr_ME", 297);
        locale2mcc.put("sr_CS", 220);
        locale2mcc.put("sr_RS", 220);        
        locale2mcc.put("sk_SK", 231);
        locale2mcc.put("sl_SI", 293);
        locale2mcc.put("es_AR", 722);
        locale2mcc.put("es_BO", 736);
        locale2mcc.put("es_CL", 730);
        locale2mcc.put("es_CO", 732);
        locale2mcc.put("es_CR", 712);
        locale2mcc.put("es_DO", 370);
        locale2mcc.put("es_EC", 740);
        locale2mcc.put("es_SV", 706);
        locale2mcc.put("es_GT", 704);
        locale2mcc.put("es_HN", 708);
        locale2mcc.put("es_MX", 334);
        locale2mcc.put("es_NI", 710);
        locale2mcc.put("es_PA", 714);
        locale2mcc.put("es_PY", 744);
        locale2mcc.put("es_PE", 716);
        locale2mcc.put("es_PR", 330);
        locale2mcc.put("es_ES", 214);
        locale2mcc.put("es_US", 310);
        locale2mcc.put("es_UY", 748);
        locale2mcc.put("es_VE", 734);
        locale2mcc.put("sv_SE", 240);
        locale2mcc.put("th_TH", 520);
        locale2mcc.put("th_TH_TH", 520);
        locale2mcc.put("tr_TR", 286);
        locale2mcc.put("uk_UA", 255);
        locale2mcc.put("vi_VN", 452);
        
        
        // MCC table for the printed number. A key that is present in mcc2country but absent here
        // would put the text "null" after the plus sign, so additions to either table should be
        // made in both.
        mcc2ccc.put(412, 93);
        mcc2ccc.put(276, 355);
        mcc2ccc.put(603, 213);
        mcc2ccc.put(544, 1684);
        mcc2ccc.put(213, 376);
        mcc2ccc.put(631, 244);
        mcc2ccc.put(365, 1264);
        mcc2ccc.put(344, 1268);
        mcc2ccc.put(722, 54);
        mcc2ccc.put(283, 374);
        mcc2ccc.put(363, 297);
        mcc2ccc.put(505, 61);
        mcc2ccc.put(232, 43);
        mcc2ccc.put(400, 994);
        mcc2ccc.put(364, 1242);
        mcc2ccc.put(426, 973);
        mcc2ccc.put(470, 880);
        mcc2ccc.put(342, 1246);
        mcc2ccc.put(257, 375);
        mcc2ccc.put(206, 32);
        mcc2ccc.put(702, 501);
        mcc2ccc.put(616, 229);
        mcc2ccc.put(350, 1441);
        mcc2ccc.put(402, 975);
        mcc2ccc.put(736, 591);
        mcc2ccc.put(218, 387);
        mcc2ccc.put(652, 267);
        mcc2ccc.put(724, 55);
        mcc2ccc.put(348, 1284);
        mcc2ccc.put(528, 673);
        mcc2ccc.put(284, 359);
        mcc2ccc.put(613, 226);
        mcc2ccc.put(642, 257);
        mcc2ccc.put(456, 855);
        mcc2ccc.put(624, 237);
        mcc2ccc.put(302, 1);
        mcc2ccc.put(625, 238);
        mcc2ccc.put(346, 1345);
        mcc2ccc.put(623, 236);
        mcc2ccc.put(622, 235);
        mcc2ccc.put(730, 56);
        mcc2ccc.put(460, 86);
        mcc2ccc.put(732, 57);
        mcc2ccc.put(654, 269);
        mcc2ccc.put(548, 682);
        mcc2ccc.put(712, 506);
        mcc2ccc.put(612, 225);
        mcc2ccc.put(219, 385);
        mcc2ccc.put(368, 53);
        mcc2ccc.put(280, 357);
        mcc2ccc.put(230, 420);
        mcc2ccc.put(630, 243);
        mcc2ccc.put(238, 45);
        mcc2ccc.put(638, 253);
        mcc2ccc.put(366, 1767);
        mcc2ccc.put(370, 1809);
        mcc2ccc.put(740, 593);
        mcc2ccc.put(602, 20);
        mcc2ccc.put(706, 503);
        mcc2ccc.put(627, 240);
        mcc2ccc.put(657, 291);
        mcc2ccc.put(248, 372);
        mcc2ccc.put(636, 251);
        mcc2ccc.put(750, 500);
        mcc2ccc.put(288, 298);
        mcc2ccc.put(542, 679);
        mcc2ccc.put(244, 358);
        mcc2ccc.put(208, 33);
        mcc2ccc.put(742, 594);
        mcc2ccc.put(547, 689);
        mcc2ccc.put(628, 241);
        mcc2ccc.put(607, 220);
        mcc2ccc.put(282, 995);
        mcc2ccc.put(262, 49);
        mcc2ccc.put(620, 233);
        mcc2ccc.put(266, 350);
        mcc2ccc.put(202, 30);
        mcc2ccc.put(290, 299);
        mcc2ccc.put(352, 1473);
        mcc2ccc.put(535, 1671);
        mcc2ccc.put(704, 502);
        mcc2ccc.put(611, 224);
        mcc2ccc.put(632, 245);
        mcc2ccc.put(738, 592);
        mcc2ccc.put(372, 509);
        mcc2ccc.put(708, 504);
        mcc2ccc.put(454, 852);
        mcc2ccc.put(216, 36);
        mcc2ccc.put(274, 354);
        mcc2ccc.put(404, 91);
        mcc2ccc.put(405, 91);
        mcc2ccc.put(510, 62);
        mcc2ccc.put(432, 98);
        mcc2ccc.put(418, 964);
        mcc2ccc.put(272, 353);
        mcc2ccc.put(425, 972);
        mcc2ccc.put(222, 39);
        mcc2ccc.put(338, 1876);
        mcc2ccc.put(440, 81);
        mcc2ccc.put(441, 81);
        mcc2ccc.put(416, 962);
        mcc2ccc.put(401, 7);
        mcc2ccc.put(639, 254);
        mcc2ccc.put(545, 686);
        mcc2ccc.put(467, 850);
        mcc2ccc.put(450, 82);
        mcc2ccc.put(419, 965);
        mcc2ccc.put(437, 996);
        mcc2ccc.put(457, 856);
        mcc2ccc.put(247, 371);
        mcc2ccc.put(415, 961);
        mcc2ccc.put(651, 266);
        mcc2ccc.put(618, 231);
        mcc2ccc.put(606, 218);
        mcc2ccc.put(295, 423);
        mcc2ccc.put(246, 370);
        mcc2ccc.put(270, 352);
        mcc2ccc.put(455, 853);
        mcc2ccc.put(294, 389);
        mcc2ccc.put(646, 261);
        mcc2ccc.put(650, 265);
        mcc2ccc.put(502, 60);
        mcc2ccc.put(472, 960);
        mcc2ccc.put(610, 223);
        mcc2ccc.put(278, 356);
        mcc2ccc.put(551, 692);
        mcc2ccc.put(340, 596);
        mcc2ccc.put(609, 222);
        mcc2ccc.put(617, 230);
        mcc2ccc.put(334, 52);
        mcc2ccc.put(550, 691);
        mcc2ccc.put(259, 373);
        mcc2ccc.put(212, 377);
        mcc2ccc.put(428, 976);
        mcc2ccc.put(297, 382);
        mcc2ccc.put(354, 1664);
        mcc2ccc.put(604, 212);
        mcc2ccc.put(643, 258);
        mcc2ccc.put(414, 95);
        mcc2ccc.put(649, 264);
        mcc2ccc.put(536, 674);
        mcc2ccc.put(429, 977);
        mcc2ccc.put(204, 31);
        mcc2ccc.put(362, 599);
        mcc2ccc.put(546, 687);
        mcc2ccc.put(530, 64);
        mcc2ccc.put(710, 505);
        mcc2ccc.put(614, 227);
        mcc2ccc.put(621, 234);
        mcc2ccc.put(534, 1670);
        mcc2ccc.put(242, 47);
        mcc2ccc.put(422, 968);
        mcc2ccc.put(410, 92);
        mcc2ccc.put(552, 680);
        mcc2ccc.put(423, 970);
        mcc2ccc.put(714, 507);
        mcc2ccc.put(537, 675);
        mcc2ccc.put(744, 595);
        mcc2ccc.put(716, 51);
        mcc2ccc.put(515, 63);
        mcc2ccc.put(260, 48);
        mcc2ccc.put(268, 351);
        mcc2ccc.put(330, 1787);
        mcc2ccc.put(427, 974);
        mcc2ccc.put(629, 242);
        mcc2ccc.put(647, 262);
        mcc2ccc.put(226, 40);
        mcc2ccc.put(250, 7);
        mcc2ccc.put(635, 250);
        mcc2ccc.put(356, 1869);
        mcc2ccc.put(358, 1758);
        mcc2ccc.put(308, 508);
        mcc2ccc.put(360, 1784);
        mcc2ccc.put(549, 685);
        mcc2ccc.put(292, 378);
        mcc2ccc.put(626, 239);
        mcc2ccc.put(420, 966);
        mcc2ccc.put(608, 221);
        mcc2ccc.put(220, 381);
        mcc2ccc.put(633, 248);
        mcc2ccc.put(619, 232);
        mcc2ccc.put(525, 65);
        mcc2ccc.put(231, 421);
        mcc2ccc.put(293, 386);
        mcc2ccc.put(540, 677);
        mcc2ccc.put(637, 252);
        mcc2ccc.put(655, 27);
        mcc2ccc.put(214, 34);
        mcc2ccc.put(413, 94);
        mcc2ccc.put(634, 249);
        mcc2ccc.put(746, 597);
        mcc2ccc.put(653, 268);
        mcc2ccc.put(240, 46);
        mcc2ccc.put(228, 41);
        mcc2ccc.put(417, 963);
        mcc2ccc.put(466, 886);
        mcc2ccc.put(436, 992);
        mcc2ccc.put(640, 255);
        mcc2ccc.put(520, 66);
        mcc2ccc.put(514, 640);
        mcc2ccc.put(615, 228);
        mcc2ccc.put(539, 676);
        mcc2ccc.put(374, 1868);
        mcc2ccc.put(605, 216);
        mcc2ccc.put(286, 90);
        mcc2ccc.put(438, 993);
        mcc2ccc.put(376, 1649);
        mcc2ccc.put(641, 256);
        mcc2ccc.put(234, 44);
        mcc2ccc.put(235, 44);
        mcc2ccc.put(255, 380);
        mcc2ccc.put(424, 971);
        mcc2ccc.put(430, 971);
        mcc2ccc.put(431, 971);
        mcc2ccc.put(310, 1);
        mcc2ccc.put(311, 1);
        mcc2ccc.put(748, 598);
        mcc2ccc.put(332, 1340);
        mcc2ccc.put(434, 998);
        mcc2ccc.put(541, 678);
        mcc2ccc.put(225, 379);
        mcc2ccc.put(734, 58);
        mcc2ccc.put(452, 84);
        mcc2ccc.put(543, 681);
        mcc2ccc.put(421, 967);
        mcc2ccc.put(645, 260);
        mcc2ccc.put(648, 263);
        
        // Every getString call here dereferences QikApp.appContext during class initialization. If
        // it is still null, the NullPointerException surfaces as an ExceptionInInitializerError.
        // Any later use of PhoneInfo in the same process then fails with NoClassDefFoundError,
        // even after the context is set.
        mcc2country.put(412, QikApp.appContext.getString(R.string.afganistan));
        mcc2country.put(276, QikApp.appContext.getString(R.string.albania));
        mcc2country.put(603, QikApp.appContext.getString(R.string.algeria));
        mcc2country.put(544, QikApp.appContext.getString(R.string.american_samoa));
        mcc2country.put(213, QikApp.appContext.getString(R.string.andorra));
        mcc2country.put(631, QikApp.appContext.getString(R.string.angola));
        mcc2country.put(365, QikApp.appContext.getString(R.string.anguilla));
        mcc2country.put(344, QikApp.appContext.getString(R.string.antigua_and_barbuda));
        mcc2country.put(722, QikApp.appContext.getString(R.string.argentina));
        mcc2country.put(283, QikApp.appContext.getString(R.string.armenia));
        mcc2country.put(363, QikApp.appContext.getString(R.string.aruba));
        mcc2country.put(505, QikApp.appContext.getString(R.string.australia));
        mcc2country.put(232, QikApp.appContext.getString(R.string.austria));
        mcc2country.put(400, QikApp.appContext.getString(R.string.azerbaijan));
        mcc2country.put(364, QikApp.appContext.getString(R.string.bahamas));
        mcc2country.put(426, QikApp.appContext.getString(R.string.bahrain));
        mcc2country.put(470, QikApp.appContext.getString(R.string.bangladesh));
        mcc2country.put(342, QikApp.appContext.getString(R.string.barbados));
        mcc2country.put(257, QikApp.appContext.getString(R.string.belarus));
        mcc2country.put(206, QikApp.appContext.getString(R.string.belgium));
        mcc2country.put(702, QikApp.appContext.getString(R.string.belize));
        mcc2country.put(616, QikApp.appContext.getString(R.string.benin));
        mcc2country.put(350, QikApp.appContext.getString(R.string.bermuda));
        mcc2country.put(402, QikApp.appContext.getString(R.string.bhutan));
        mcc2country.put(736, QikApp.appContext.getString(R.string.bolivia));
        mcc2country.put(218, QikApp.appContext.getString(R.string.bosnia_and_herzegovina));
        mcc2country.put(652, QikApp.appContext.getString(R.string.botswana));
        mcc2country.put(724, QikApp.appContext.getString(R.string.brazil));
        mcc2country.put(348, QikApp.appContext.getString(R.string.british_virgin_islands));
        mcc2country.put(528, QikApp.appContext.getString(R.string.brunei_darussalam));
        mcc2country.put(284, QikApp.appContext.getString(R.string.bulgaria));
        mcc2country.put(613, QikApp.appContext.getString(R.string.burkina_faso));
        mcc2country.put(642, QikApp.appContext.getString(R.string.burundi));
        mcc2country.put(456, QikApp.appContext.getString(R.string.cambodia));
        mcc2country.put(624, QikApp.appContext.getString(R.string.cameroon));
        mcc2country.put(302, QikApp.appContext.getString(R.string.canada));
        mcc2country.put(625, QikApp.appContext.getString(R.string.cape_verde));
        mcc2country.put(346, QikApp.appContext.getString(R.string.cayman_islands));
        mcc2country.put(623, QikApp.appContext.getString(R.string.central_african_republic));
        mcc2country.put(622, QikApp.appContext.getString(R.string.chad));
        mcc2country.put(730, QikApp.appContext.getString(R.string.chile));
        mcc2country.put(460, QikApp.appContext.getString(R.string.china));
        mcc2country.put(732, QikApp.appContext.getString(R.string.colombia));
        mcc2country.put(654, QikApp.appContext.getString(R.string.comoros_and_mayotte));
        mcc2country.put(548, QikApp.appContext.getString(R.string.cook_islands));
        mcc2country.put(712, QikApp.appContext.getString(R.string.costa_rica));
        mcc2country.put(612, QikApp.appContext.getString(R.string.cote_divoire));
        mcc2country.put(219, QikApp.appContext.getString(R.string.croatia));
        mcc2country.put(368, QikApp.appContext.getString(R.string.cuba));
        mcc2country.put(280, QikApp.appContext.getString(R.string.cyprus));
        mcc2country.put(230, QikApp.appContext.getString(R.string.czech_rep));
        mcc2country.put(630, QikApp.appContext.getString(R.string.democratic_republic_of_the_congo));
        mcc2country.put(238, QikApp.appContext.getString(R.string.denmark));
        mcc2country.put(638, QikApp.appContext.getString(R.string.djibouti));
        mcc2country.put(366, QikApp.appContext.getString(R.string.dominica));
        mcc2country.put(370, QikApp.appContext.getString(R.string.dominican_republic));
        mcc2country.put(740, QikApp.appContext.getString(R.string.ecuador));
        mcc2country.put(602, QikApp.appContext.getString(R.string.egypt));
        mcc2country.put(706, QikApp.appContext.getString(R.string.el_salvador));
        mcc2country.put(627, QikApp.appContext.getString(R.string.equatorial_guinea));
        mcc2country.put(657, QikApp.appContext.getString(R.string.eritrea));
        mcc2country.put(248, QikApp.appContext.getString(R.string.estonia));
        mcc2country.put(636, QikApp.appContext.getString(R.string.ethiopia));
        mcc2country.put(750, QikApp.appContext.getString(R.string.falkland_islands));
        mcc2country.put(288, QikApp.appContext.getString(R.string.faroe_islands));
        mcc2country.put(542, QikApp.appContext.getString(R.string.fiji));
        mcc2country.put(244, QikApp.appContext.getString(R.string.finland));
        mcc2country.put(208, QikApp.appContext.getString(R.string.france));
        mcc2country.put(742, QikApp.appContext.getString(R.string.french_guiana));
        mcc2country.put(547, QikApp.appContext.getString(R.string.french_polynesia));
        mcc2country.put(628, QikApp.appContext.getString(R.string.gabon));
        mcc2country.put(607, QikApp.appContext.getString(R.string.gambia));
        mcc2country.put(282, QikApp.appContext.getString(R.string.georgia));
        mcc2country.put(262, QikApp.appContext.getString(R.string.germany));
        mcc2country.put(620, QikApp.appContext.getString(R.string.ghana));
        mcc2country.put(266, QikApp.appContext.getString(R.string.gibraltar));
        mcc2country.put(202, QikApp.appContext.getString(R.string.greece));
        mcc2country.put(290, QikApp.appContext.getString(R.string.greenland));
        mcc2country.put(352, QikApp.appContext.getString(R.string.grenada));
        mcc2country.put(535, QikApp.appContext.getString(R.string.guam_us));
        mcc2country.put(704, QikApp.appContext.getString(R.string.guatemala));
        mcc2country.put(611, QikApp.appContext.getString(R.string.guinea));
        mcc2country.put(632, QikApp.appContext.getString(R.string.guinea_bissau));
        mcc2country.put(738, QikApp.appContext.getString(R.string.guyana));
        mcc2country.put(372, QikApp.appContext.getString(R.string.haiti));
        mcc2country.put(708, QikApp.appContext.getString(R.string.honduras));
        mcc2country.put(454, QikApp.appContext.getString(R.string.hongkong_china));
        mcc2country.put(216, QikApp.appContext.getString(R.string.hungary));
        mcc2country.put(274, QikApp.appContext.getString(R.string.iceland));
        mcc2country.put(404, QikApp.appContext.getString(R.string.india));
        mcc2country.put(405, QikApp.appContext.getString(R.string.india));
        mcc2country.put(510, QikApp.appContext.getString(R.string.indonesia));
        mcc2country.put(432, QikApp.appContext.getString(R.string.iran));
        mcc2country.put(418, QikApp.appContext.getString(R.string.iraq));
        mcc2country.put(272, QikApp.appContext.getString(R.string.ireland));
        mcc2country.put(425, QikApp.appContext.getString(R.string.israel));
        mcc2country.put(222, QikApp.appContext.getString(R.string.italy));
        mcc2country.put(338, QikApp.appContext.getString(R.string.jamaica));
        mcc2country.put(440, QikApp.appContext.getString(R.string.japan));
        mcc2country.put(441, QikApp.appContext.getString(R.string.japan));
        mcc2country.put(416, QikApp.appContext.getString(R.string.jordan));
        mcc2country.put(401, QikApp.appContext.getString(R.string.kazakhstan));
        mcc2country.put(639, QikApp.appContext.getString(R.string.kenya));
        mcc2country.put(545, QikApp.appContext.getString(R.string.kiribati));
        mcc2country.put(467, QikApp.appContext.getString(R.string.korea_north));
        mcc2country.put(450, QikApp.appContext.getString(R.string.korea_south));
        mcc2country.put(419, QikApp.appContext.getString(R.string.kuwait));
        mcc2country.put(437, QikApp.appContext.getString(R.string.kyrqyzstan));
        mcc2country.put(457, QikApp.appContext.getString(R.string.laos));
        mcc2country.put(247, QikApp.appContext.getString(R.string.latvia));
        mcc2country.put(415, QikApp.appContext.getString(R.string.lebanon));
        mcc2country.put(651, QikApp.appContext.getString(R.string.lesotho));
        mcc2country.put(618, QikApp.appContext.getString(R.string.liberia));
        mcc2country.put(606, QikApp.appContext.getString(R.string.libya));
        mcc2country.put(295, QikApp.appContext.getString(R.string.liechtenstein));
        mcc2country.put(246, QikApp.appContext.getString(R.string.lithuania));
        mcc2country.put(270, QikApp.appContext.getString(R.string.luxembourg));
        mcc2country.put(455, QikApp.appContext.getString(R.string.macao_china));
        mcc2country.put(294, QikApp.appContext.getString(R.string.macedonia));
        mcc2country.put(646, QikApp.appContext.getString(R.string.madagascar));
        mcc2country.put(650, QikApp.appContext.getString(R.string.malawi));
        mcc2country.put(502, QikApp.appContext.getString(R.string.malaysia));
        mcc2country.put(472, QikApp.appContext.getString(R.string.maldives));
        mcc2country.put(610, QikApp.appContext.getString(R.string.mali));
        mcc2country.put(278, QikApp.appContext.getString(R.string.malta));
        mcc2country.put(551, QikApp.appContext.getString(R.string.marshall_islands));
        mcc2country.put(340, QikApp.appContext.getString(R.string.martinique_and_guadeloupe));
        mcc2country.put(609, QikApp.appContext.getString(R.string.mauritania));
        mcc2country.put(617, QikApp.appContext.getString(R.string.mauritius));
        mcc2country.put(334, QikApp.appContext.getString(R.string.mexico));
        mcc2country.put(550, QikApp.appContext.getString(R.string.micronesia));
        mcc2country.put(259, QikApp.appContext.getString(R.string.moldova));
        mcc2country.put(212, QikApp.appContext.getString(R.string.monaco));
        mcc2country.put(428, QikApp.appContext.getString(R.string.mongolia));
        mcc2country.put(297, QikApp.appContext.getString(R.string.montenegro));
        mcc2country.put(354, QikApp.appContext.getString(R.string.montserrat));
        mcc2country.put(604, QikApp.appContext.getString(R.string.morocco));
        mcc2country.put(643, QikApp.appContext.getString(R.string.mozambique));
        mcc2country.put(414, QikApp.appContext.getString(R.string.myanmar));
        mcc2country.put(649, QikApp.appContext.getString(R.string.namibia));
        mcc2country.put(536, QikApp.appContext.getString(R.string.nauru));
        mcc2country.put(429, QikApp.appContext.getString(R.string.nepal));
        mcc2country.put(204, QikApp.appContext.getString(R.string.netherlands));
        mcc2country.put(362, QikApp.appContext.getString(R.string.netherlands_antilles));
        mcc2country.put(546, QikApp.appContext.getString(R.string.new_caledonia));
        mcc2country.put(530, QikApp.appContext.getString(R.string.new_zealand));
        mcc2country.put(710, QikApp.appContext.getString(R.string.nicaraqua));
        mcc2country.put(614, QikApp.appContext.getString(R.string.niger));
        mcc2country.put(621, QikApp.appContext.getString(R.string.nigeria));
        mcc2country.put(534, QikApp.appContext.getString(R.string.northern_mariana_islands_us));
        mcc2country.put(242, QikApp.appContext.getString(R.string.norway));
        mcc2country.put(422, QikApp.appContext.getString(R.string.oman));
        mcc2country.put(410, QikApp.appContext.getString(R.string.pakistan));
        mcc2country.put(552, QikApp.appContext.getString(R.string.palau));
        mcc2country.put(423, QikApp.appContext.getString(R.string.palestine));
        mcc2country.put(714, QikApp.appContext.getString(R.string.panama));
        mcc2country.put(537, QikApp.appContext.getString(R.string.papua_new_guinea));
        mcc2country.put(744, QikApp.appContext.getString(R.string.paraquay));
        mcc2country.put(716, QikApp.appContext.getString(R.string.peru));
        mcc2country.put(515, QikApp.appContext.getString(R.string.philippines));
        mcc2country.put(260, QikApp.appContext.getString(R.string.poland));
        mcc2country.put(268, QikApp.appContext.getString(R.string.portugal));
        mcc2country.put(330, QikApp.appContext.getString(R.string.puerto_rico_us));
        mcc2country.put(427, QikApp.appContext.getString(R.string.quatar));
        mcc2country.put(629, QikApp.appContext.getString(R.string.republic_of_congo));
        mcc2country.put(647, QikApp.appContext.getString(R.string.reunion));
        mcc2country.put(226, QikApp.appContext.getString(R.string.romania));
        mcc2country.put(250, QikApp.appContext.getString(R.string.russian_federation));
        mcc2country.put(635, QikApp.appContext.getString(R.string.rwanda));
        mcc2country.put(356, QikApp.appContext.getString(R.string.saint_kitts_and_nevis));
        mcc2country.put(358, QikApp.appContext.getString(R.string.saint_lucia));
        mcc2country.put(308, QikApp.appContext.getString(R.string.saint_pierre_and_miquelon));
        mcc2country.put(360, QikApp.appContext.getString(R.string.saint_vincent_and_the_grenadines));
        mcc2country.put(549, QikApp.appContext.getString(R.string.samoa));
        mcc2country.put(292, QikApp.appContext.getString(R.string.san_marino));
        mcc2country.put(626, QikApp.appContext.getString(R.string.sao_tome_and_principe));
        mcc2country.put(420, QikApp.appContext.getString(R.string.saudi_arabia));
        mcc2country.put(608, QikApp.appContext.getString(R.string.senegal));
        mcc2country.put(220, QikApp.appContext.getString(R.string.serbia_and_montenegro));
        mcc2country.put(633, QikApp.appContext.getString(R.string.seychelles));
        mcc2country.put(619, QikApp.appContext.getString(R.string.sierra_leone));
        mcc2country.put(525, QikApp.appContext.getString(R.string.singapore));
        mcc2country.put(231, QikApp.appContext.getString(R.string.slovakia));
        mcc2country.put(293, QikApp.appContext.getString(R.string.slovenia));
        mcc2country.put(540, QikApp.appContext.getString(R.string.solomon_islands));
        mcc2country.put(637, QikApp.appContext.getString(R.string.somalia));
        mcc2country.put(655, QikApp.appContext.getString(R.string.south_africa));
        mcc2country.put(214, QikApp.appContext.getString(R.string.spain));
        mcc2country.put(413, QikApp.appContext.getString(R.string.sri_lanka));
        mcc2country.put(634, QikApp.appContext.getString(R.string.sudan));
        mcc2country.put(746, QikApp.appContext.getString(R.string.suriname));
        mcc2country.put(653, QikApp.appContext.getString(R.string.swaziland));
        mcc2country.put(240, QikApp.appContext.getString(R.string.sweden));
        mcc2country.put(228, QikApp.appContext.getString(R.string.switzerland));
        mcc2country.put(417, QikApp.appContext.getString(R.string.syrian_arab_republic));
        mcc2country.put(466, QikApp.appContext.getString(R.string.taiwan));
        mcc2country.put(436, QikApp.appContext.getString(R.string.tajikistan));
        mcc2country.put(640, QikApp.appContext.getString(R.string.tanzania));
        mcc2country.put(520, QikApp.appContext.getString(R.string.thailand));
        mcc2country.put(514, QikApp.appContext.getString(R.string.timor_leste_east_timor));
        mcc2country.put(615, QikApp.appContext.getString(R.string.togo));
        mcc2country.put(539, QikApp.appContext.getString(R.string.tonga));
        mcc2country.put(374, QikApp.appContext.getString(R.string.trinidad_and_tobago));
        mcc2country.put(605, QikApp.appContext.getString(R.string.tunisia));
        mcc2country.put(286, QikApp.appContext.getString(R.string.turkey));
        mcc2country.put(438, QikApp.appContext.getString(R.string.turkmenistan));
        mcc2country.put(376, QikApp.appContext.getString(R.string.turks_and_caicos_islands_uk));
        mcc2country.put(641, QikApp.appContext.getString(R.string.uganda));
        mcc2country.put(234, QikApp.appContext.getString(R.string.uk));
        mcc2country.put(235, QikApp.appContext.getString(R.string.uk));
        mcc2country.put(255, QikApp.appContext.getString(R.string.ukraine));
        mcc2country.put(424, QikApp.appContext.getString(R.string.united_arab_emirates));
        mcc2country.put(430, QikApp.appContext.getString(R.string.united_arab_emirates));
        mcc2country.put(431, QikApp.appContext.getString(R.string.united_arab_emirates));
        mcc2country.put(310, QikApp.appContext.getString(R.string.united_states));
        mcc2country.put(311, QikApp.appContext.getString(R.string.united_states));
        mcc2country.put(748, QikApp.appContext.getString(R.string.uruguay));
        mcc2country.put(332, QikApp.appContext.getString(R.string.us_virgin_islands));
        mcc2country.put(434, QikApp.appContext.getString(R.string.uzbekistan));
        mcc2country.put(541, QikApp.appContext.getString(R.string.vanuatu));
        mcc2country.put(225, QikApp.appContext.getString(R.string.vatican_city_state));
        mcc2country.put(734, QikApp.appContext.getString(R.string.venezuela));
        mcc2country.put(452, QikApp.appContext.getString(R.string.vietnam));
        mcc2country.put(543, QikApp.appContext.getString(R.string.wallis_and_futuna_france));
        mcc2country.put(421, QikApp.appContext.getString(R.string.yemen));
        mcc2country.put(645, QikApp.appContext.getString(R.string.zambia));
        mcc2country.put(648, QikApp.appContext.getString(R.string.zimbabwe));
    }
	
	
	/**
	 * Reports the display scale relative to the 160 dpi baseline, for example 1.0 on a 160 dpi
	 * screen and 2.0 on a 320 dpi screen.
	 */
	public static Float getScreenDensity()
	{
		// The primitive float from DisplayMetrics is boxed into a Float here, and getPixels
		// unboxes it again.
		return QikApp.appContext.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Reads the mobile country code from the first three characters of the registered network's
	 * operator string. The result is null on CDMA phones and when the string cannot be parsed.
	 * getCountry treats null and 0 alike as an unknown MCC.
	 */
	public static Integer getMcc() {
		// Stays null unless parsing succeeds, which makes null the single "no value" signal for
		// callers.
		Integer mcc = null;
		TelephonyManager telephonyManager = (TelephonyManager) QikApp.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		// CDMA phones skip the parse entirely, so on them this method returns null whatever
		// operator string the platform holds.
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {			
			String operator = telephonyManager.getNetworkOperator();
			try {
				// For example, "310260" gives the substring "310" and the MCC 310. An empty string
				// makes substring throw StringIndexOutOfBoundsException, "31A…" makes parseInt
				// throw NumberFormatException, and a null operator throws NullPointerException.
				// All three land in the catch below.
				mcc = Integer.parseInt(operator.substring(0, 3));
			} catch (Exception ex) {
				// The failure is only logged and the method still returns null, so no exception
				// reaches the caller.
				QLog.e(TAG, "bad operator code: " + operator);
			}
		}
		return mcc;
	}
	
	/**
	 * Parses everything after the first three characters as the network code, under the same CDMA
	 * and failure rules as getMcc. For example, "23415" gives "15" and 15.
	 */
	public static Integer getMnc() {
		Integer mnc = null;
		// The telephony service is looked up again on each call rather than cached.
		TelephonyManager telephonyManager = (TelephonyManager) QikApp.appContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {			
			String operator = telephonyManager.getNetworkOperator();
			try {
				// Leading zeros are lost in the integer, so "310005" and "31005" both give 5. An
				// operator of exactly three characters leaves an empty substring, which parseInt
				// rejects, so the method returns null.
				mnc = Integer.parseInt(operator.substring(3));
			} catch (Exception ex) {
				// The same log text as in getMcc. The operator string is included so the
				// unparseable value can be seen.
				QLog.e(TAG, "bad operator code: " + operator);
			}
		}
		return mnc;
	}	
	/**
	 * Describes the active connection as text, trying the most specific name first. With no active
	 * network it returns "Unknown". Otherwise it returns the subtype name (for example "LTE"),
	 * else the type name (for example "WIFI" or "MOBILE"), else a label derived from the radio
	 * type or the numeric codes.
	 */
	public static String getNetworkType() {
		ConnectivityManager connectivityManager = (ConnectivityManager) QikApp.appContext.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and that case is handled
		// first because every later step dereferences networkInfo.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// no network at all
		if (networkInfo == null) {
			// Returned as a literal, so callers see the same text whatever the device language.
			return "Unknown";
		}

		// network subtype
		String subtypeName = networkInfo.getSubtypeName();
		// TextUtils.isEmpty treats both null and "" as empty, so a missing subtype name falls
		// through to the type name instead of being returned.
		if (!TextUtils.isEmpty(subtypeName)) {
			return subtypeName;
		}

		// network category
		String typeName = networkInfo.getTypeName();
		// A Wi-Fi connection usually has an empty subtype name and stops here with its type name.
		if (!TextUtils.isEmpty(typeName)) {
			return typeName;
		}

		// network type
		int type = networkInfo.getType();
		// Reached only when both names are empty. For a mobile connection, the radio type from
		// TelephonyManager is consulted next.
		if (type == ConnectivityManager.TYPE_MOBILE) {
			TelephonyManager telephonyManager = (TelephonyManager) QikApp.appContext
			.getSystemService(Context.TELEPHONY_SERVICE);
			// Any of the radio types listed below returns the fixed text "iDen". Other mobile
			// radio types, and all non-mobile connections, continue to the checks after the
			// switch.
			switch (telephonyManager.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return "iDen";
			}
		}
		
		// The type name is read and tested again before the numeric fallback.
		typeName = networkInfo.getTypeName();
		if (!TextUtils.isEmpty(typeName)) {
			return typeName;
		}
		// The last resort, built from the numeric codes, for example "Type:0 Subtype:13". It can
		// only be reached when both name strings were empty.
		return "Type:" + type + " Subtype:" + networkInfo.getSubtype();
	}

	
	/**
	 * Converts a density-independent length to screen pixels by multiplying it by
	 * getScreenDensity. For example, 10 at density 1.5 gives 15.0f and 10 at density 2.0 gives
	 * 20.0f. The result is not rounded, so callers needing whole pixels must round it themselves.
	 */
	public static float getPixels(int pixels) {
		return pixels*getScreenDensity();
	}
	
	/**
	 * Builds one "Name (+n)" label for each mcc2country entry and returns the labels sorted, as an
	 * Object[] whose elements are all Strings. Repeated MCCs collapse: 404 and 405 yield identical
	 * India labels, which are kept once. 302 and 310 both carry +1 but stay as two entries because
	 * their names differ. Each label has the same form as getCountry's result for the same MCC.
	 */
	public static Object[] getCountries() {
		// The set orders labels with String.compareTo, by UTF-16 code unit rather than locale
		// collation. A name beginning with "Ö" therefore sorts after one beginning with "Z", and
		// lowercase initials sort after all uppercase ones.
		TreeSet<String> countries = new TreeSet<String>();
		// A single builder is reused for every label. setLength(0) clears it after each label is
		// stored, which is harmless because the set keeps the separate String made by toString.
		StringBuilder contact = new StringBuilder();
		// HashMap iteration order is unspecified, but that has no effect on the result because the
		// TreeSet reorders every label.
		for (Integer mcc : mcc2country.keySet()) {
			contact.append(mcc2country.get(mcc));
			contact.append(" (+");
			// The Integer is appended as decimal digits, so MCC 232 adds "43" and the label ends
			// in "(+43)".
			contact.append(mcc2ccc.get(mcc));
			contact.append(")");
			// add ignores a label equal to one already stored, which is how the duplicate names
			// described above disappear.
			countries.add(contact.toString());
			contact.setLength(0);
		}
		// toArray returns a new array in ascending order, sized to the number of distinct labels.
		// That can be smaller than the number of keys in mcc2country.
		return countries.toArray();
	}
	
	/**
	 * Returns the current country as "Name (+code)", in the same form as the entries of
	 * getCountries. With easyGuess set, a missing or zero network MCC is replaced by the MCC of
	 * the default locale. If no known MCC is found either way, the fixed text "United States (+1)" is
	 * returned. That text does not come from the string resources.
	 */
	public static String getCountry(boolean easyGuess) {
		String country = null;
		// getMcc can return null (CDMA, or an unparseable operator) or 0 (an all-zero code digit
		// string). Both values are treated as unknown below.
		Integer mcc = PhoneInfo.getMcc();
		if (easyGuess && (mcc == null || mcc == 0)) {
			// Locale.toString() gives forms like "en_US", or "ja_JP_JP" when a variant is present.
			// A language-only locale such as "en", or one carrying a script, gives a string that
			// is not a key in locale2mcc. That lookup yields null.
			String locale = Locale.getDefault().toString();
			// The locale result replaces the network result. If the locale is not in the table,
			// mcc becomes null even when the network had returned 0.
			mcc = locale2mcc.get(locale);
			// The locale and its mapped MCC are logged together, so a missing table entry shows up
			// as "mcc=null".
			QLog.d(TAG, "Locale=" + locale + "; mcc=" + mcc);
		}
		// There are three routes to the fallback: a null MCC, a zero MCC, or an MCC without a name
		// in mcc2country, such as 999. Without easyGuess, a CDMA phone always ends here, because
		// getMcc returns null for it and the locale step is skipped.
		if (mcc == null || mcc == 0 || mcc2country.get(mcc) == null)
			country = "United States (+1)";
		else {
			// Worked example: the network MCC is unavailable, easyGuess is set and the locale is
			// "de_AT". locale2mcc gives 232, and the result is the R.string.austria text followed
			// by " (+43)". That string is equal to the matching getCountries entry.
			country = mcc2country.get(mcc) + " (+" + mcc2ccc.get(mcc) + ")"; 
		}
		// The result is never null, because both branches above assign a string.
		return country;
	}
}
