/*
 * Keeps the catalog of biblical places shown on the study map and matches those places to a
 * passage. A fixed list of base places is built lazily for each display language. Each base place
 * has localized names, coordinates, aliases and compact verse references. loadOpenBible reads two
 * JSON assets and stores an extended list: the base places followed by imported ones. all() uses
 * that extended list whenever its language still matches. search ranks places against a typed
 * query, while find picks places named in a passage's text or referenced within its verse range.
 * All text comparisons go through normalize, so accents, case and punctuation never change a
 * match.
 */
package com.ixvitor.bible.bible.ui;

import android.content.Context;

import com.ixvitor.bible.R;
import com.ixvitor.bible.bible.model.VerseRange;
import com.ixvitor.bible.bible.model.VerseRef;
import com.ixvitor.bible.i18n.AppLanguage;
import com.ixvitor.bible.i18n.AppText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Gazetteer ouvert avec coordonnées approximatives et références bibliques. */
public final class StudyPlaceCatalog {

  /**
   * Names of imported entries that already exist as base places. loadOpenBible splits this on ", "
   * and skips any JSON entry whose name equals one of them exactly. A name such as "Bethlehem 1"
   * must therefore keep its numeric suffix and spacing here, or the entry is imported a second
   * time.
   */
  public static final String SOURCE_NAMES =
      "Sychar, Jerusalem, Nazareth, Cana, Capernaum, Bethlehem 1, Jericho, Bethany 1, Shechem, Samaria, "
          + "Galilee, Judea, Bethel 1, Hebron, Beersheba, Caesarea, Joppa, Tyre, Sidon, Damascus, "
          + "Emmaus, Nain, Bethsaida, Tiberias";

  public static final String SOURCE_URL = "https://www.openbible.info/geo/data/merged.txt";

  /**
   * Maps book numbers, as decimal strings, to the book names used by the imported data. It stays
   * empty until loadOpenBible succeeds, so openBibleUrl falls back to the general page before
   * then. The map is replaced as a whole and never changed in place.
   */
  private static Map<String, String> openBibleBooks = Collections.emptyMap();

  /**
   * Base list cached for baseLanguage. Both fields are read and written only inside the
   * synchronized places(), so the pair stays consistent.
   */
  private static List<Place> basePlaces;

  /**
   * Language code of the display locale basePlaces was built for. A different code makes places()
   * rebuild the list so the AppText names follow the new language.
   */
  private static String baseLanguage;

  /**
   * Volatile so all() can read it without taking the class lock. The language and the list travel
   * together in one PlaceSet, so a reader never sees a list paired with another language's code.
   */
  private static volatile PlaceSet extendedPlaces;

  /**
   * Looked up on each call, so the attribution text follows the current language.
   */
  public static String attribution() {
    return AppText.get(R.string.geography_attribution);
  }

  /**
   * Each entry holds a localized name and subtitle, latitude and longitude, a region flag,
   * pipe-separated aliases and semicolon-separated book:chapter:verse references. The first entry
   * is the one with the sychar aliases, and find relies on index 0 staying that entry.
   */
  private static synchronized List<Place> places() {
    // Only the language code is used, so region variants of one language share a single cached
    // list.
    String language = AppLanguage.displayLocale().getLanguage();
    // The cache is reused only when it was built for this same language code; a null check alone
    // would keep stale translated names.
    if (basePlaces != null && language.equals(baseLanguage)) return basePlaces;
    basePlaces = Collections.unmodifiableList(Arrays.asList(
        new Place(
            AppText.get(R.string.ui_sychar_fe07b05),
            AppText.get(R.string.ui_puits_de_jacob_environs_de_sychar_1cb7149),
            32.203077, 35.311921, false,
            "sychar|sichar|puits de jacob|jacob s well",
            "500:4:5"),
        new Place(
            AppText.get(R.string.ui_jerusalem_ecae25e),
            AppText.get(R.string.ui_ville_de_judee_4383fa3),
            31.777444, 35.234935, false,
            "jerusalem|jerusalem",
            "60:10:1;60:10:3;60:10:5;60:10:23;60:12:10;60:15:8;60:15:63;60:18:28;70:1:7;70:1:8;70:1:21;"
                + "70:19:10;90:17:54;100:5:5;100:5:6;100:5:13;100:5:14;100:8:7;100:9:13;100:10:14;"
                + "100:11:1;100:11:12;100:12:31;100:14:23;100:14:28;100:15:8;100:15:11;100:15:14;"
                + "100:15:29;100:15:37;100:16:3;100:16:15;100:17:20;100:19:19;100:19:25;100:19:33;"
                + "100:19:34;100:20:2;100:20:3;100:20:7;100:20:22;100:24:8;100:24:16;110:2:11;"
                + "110:2:36;110:2:38;110:2:41;110:3:1;110:3:15;110:8:1;110:9:15;110:9:19;110:10:2;"
                + "110:10:26;110:10:27;110:11:7;110:11:13;110:11:29;110:11:32;110:11:36;110:11:42;"
                + "110:12:18;110:12:21;110:12:27;110:12:28;110:14:21;110:14:25;110:15:2;110:15:4;"
                + "110:15:10;110:22:42;120:8:17;120:8:26;120:9:28;120:12:1;120:12:17;120:12:18;"
                + "120:14:2;120:14:13;120:14:19;120:14:20;120:15:2;120:15:33;120:16:2;120:16:5;"
                + "120:18:2;120:18:17;120:18:22;120:18:35;120:19:10;120:19:21;120:19:31;"
                + "120:21:1;120:21:4;120:21:7;120:21:12;120:21:13;120:21:16;120:21:19;"
                + "120:22:1;120:22:14;120:23:1;120:23:2;120:23:4;120:23:5;120:23:6;120:23:9;"
                + "120:23:13;120:23:20;120:23:23;120:23:24;120:23:27;120:23:30;120:23:31;"
                + "120:23:33;120:23:36;120:24:4;120:24:8;120:24:10;120:24:14;120:24:15;"
                + "120:24:18;120:24:20;120:25:1;120:25:8;120:25:9;120:25:10;130:3:4;130:3:5;"
                + "130:6:10;130:6:15;130:6:32;130:8:28;130:8:32;130:9:3;130:9:34;130:9:38;130:11:4;"
                + "130:14:3;130:14:4;130:15:3;130:18:7;130:19:15;130:20:1;130:20:3;130:21:4;"
                + "130:21:15;130:21:16;130:23:25;130:28:1;130:29:27;140:1:4;140:1:13;140:1:14;"
                + "140:1:15;140:2:7;140:2:16;140:3:1;140:5:2;140:6:6;140:8:6;140:9:1;140:9:25;"
                + "140:9:27;140:9:30;140:10:18;140:11:1;140:11:5;140:11:14;140:11:16;140:12:2;"
                + "140:12:4;140:12:5;140:12:7;140:12:9;140:12:13;140:13:2;140:14:15;"
                + "140:15:10;140:17:13;140:19:1;140:19:4;140:19:8;140:20:5;140:20:15;"
                + "140:20:17;140:20:18;140:20:20;140:30:14;140:32:19;140:32:22;140:32:23;"
                + "140:32:25;140:32:26;140:32:33;140:33:1;140:33:4;140:33:7;140:33:9;140:33:13;"
                + "140:33:15;140:33:21;140:34:1;140:34:3;140:34:5;140:34:7;140:34:9;"
                + "140:34:22;140:34:29;140:34:30;140:34:32;140:35:1;140:35:18;140:35:24;"
                + "140:36:1;140:36:2;140:36:3;140:36:4;140:36:5;140:36:9;140:36:10;"
                + "140:36:11;140:36:14;140:36:19;140:36:23;150:1:2;150:1:3;150:1:4;"
                + "150:1:5;150:1:7;150:1:11;150:2:1;150:2:68;150:3:1;150:3:8;150:4:6;"
                + "150:4:8;150:4:12;150:4:20;150:4:23;150:4:24;150:5:1;150:5:2;150:5:14;"
                + "150:5:15;150:5:16;150:5:17;150:6:3;150:6:5;150:6:9;150:6:12;150:6:18;"
                + "150:7:7;150:7:8;150:7:9;150:7:13;150:7:14;150:7:15;150:7:16;150:7:17;"
                + "150:7:19;150:7:27;150:8:29;150:8:30;150:8:31;150:8:32;150:9:9;150:10:7;"
                + "150:10:9;160:1:2;160:1:3;160:2:11;160:2:12;160:2:13;160:2:17;160:2:20;"
                + "160:3:8;160:3:9;160:3:12;160:4:7;160:4:8;160:4:22;160:6:7;"
                + "160:7:2;160:7:3;160:7:6;160:8:15;160:11:1;160:11:2;160:11:3;"
                + "160:11:4;160:11:6;160:11:22;160:12:27;160:12:28;160:12:29;"
                + "160:12:43;160:13:6;160:13:7;160:13:15;160:13:16;160:13:19;160:13:20;"
                + "190:2:6;230:51:18;230:68:29;230:79:1;230:79:3;230:102:21;"
                + "230:116:19;230:122:2;230:122:3;230:122:6;230:125:2;230:128:5;"
                + "230:135:21;230:137:5;230:137:6;230:137:7;230:147:2;230:147:12;"
                + "250:1:1;250:1:12;250:1:16;250:2:7;250:2:9;260:1:5;260:2:7;"
                + "260:3:5;260:3:10;260:5:8;260:5:16;260:6:4;260:8:4;290:1:1;"
                + "290:2:1;290:2:3;290:3:1;290:3:8;290:4:3;290:4:4;290:5:3;"
                + "290:5:14;290:7:1;290:8:14;290:10:10;290:10:11;290:10:12;"
                + "290:10:32;290:22:10;290:22:21;290:24:23;290:27:13;290:28:14;"
                + "290:30:19;290:31:5;290:31:9;290:33:20;290:36:2;290:36:7;"
                + "290:36:20;290:37:10;290:37:22;290:37:32;290:40:2;290:40:9;"
                + "290:41:27;290:44:26;290:44:28;290:51:17;290:52:1;290:52:2;"
                + "290:52:9;290:62:6;290:62:7;290:64:10;290:65:18;290:65:19;"
                + "290:66:10;290:66:13;290:66:20;300:1:3;300:1:15;300:2:2;300:3:17;"
                + "300:4:3;300:4:4;300:4:5;300:4:10;300:4:11;300:4:14;300:4:16;"
                + "300:5:1;300:6:1;300:6:6;300:6:8;300:7:17;300:7:34;300:8:1;"
                + "300:9:11;300:11:2;300:11:6;300:11:9;300:11:12;300:11:13;"
                + "300:13:9;300:13:13;300:13:27;300:14:2;300:14:16;300:15:4;"
                + "300:15:5;300:17:19;300:17:20;300:17:21;300:17:25;300:17:26;"
                + "300:17:27;300:18:11;300:19:3;300:19:7;300:19:13;300:22:19;"
                + "300:23:14;300:23:15;300:24:1;300:24:8;300:25:2;300:25:18;"
                + "300:26:18;300:27:3;300:27:18;300:27:20;300:27:21;300:29:1;"
                + "300:29:2;300:29:4;300:29:20;300:29:25;300:32:2;300:32:32;"
                + "300:32:44;300:33:10;300:33:13;300:33:16;300:34:1;300:34:6;"
                + "300:34:7;300:34:8;300:34:19;300:35:11;300:35:13;300:35:17;"
                + "300:36:9;300:36:31;300:37:5;300:37:11;300:37:12;300:38:28;"
                + "300:39:1;300:39:8;300:40:1;300:42:18;300:44:2;300:44:6;"
                + "300:44:9;300:44:13;300:44:17;300:44:21;300:51:35;300:51:50;"
                + "300:52:1;300:52:3;300:52:4;300:52:12;300:52:13;300:52:14;"
                + "300:52:29;310:1:7;310:1:8;310:1:17;310:2:10;310:2:13;"
                + "310:2:15;310:4:12;330:4:1;330:4:7;330:4:16;330:5:5;330:8:3;"
                + "330:9:4;330:9:8;330:11:15;330:12:10;330:12:19;330:13:16;"
                + "330:14:21;330:14:22;330:15:6;330:16:2;330:16:3;330:17:12;"
                + "330:21:2;330:21:20;330:21:22;330:22:19;330:23:4;330:24:2;"
                + "330:26:2;330:33:21;330:36:38;340:1:1;340:5:2;340:5:3;340:6:10;"
                + "340:9:2;340:9:7;340:9:12;340:9:16;340:9:25;360:2:32;360:3:1;"
                + "360:3:6;360:3:16;360:3:17;360:3:20;370:1:2;370:2:5;380:1:11;"
                + "380:1:20;400:1:1;400:1:5;400:1:9;400:1:12;400:3:10;400:3:12;"
                + "400:4:2;400:4:8;430:1:4;430:1:12;430:3:14;430:3:16;450:1:12;"
                + "450:1:14;450:1:16;450:1:17;450:1:19;450:2:2;450:2:4;450:2:12;"
                + "450:3:2;450:7:7;450:8:3;450:8:4;450:8:8;450:8:15;450:8:22;"
                + "450:9:9;450:9:10;450:12:2;450:12:3;450:12:5;450:12:6;450:12:7;"
                + "450:12:8;450:12:9;450:12:10;450:12:11;450:13:1;450:14:2;450:14:4;"
                + "450:14:8;450:14:10;450:14:11;450:14:12;450:14:14;450:14:16;450:14:17;"
                + "450:14:21;460:2:11;460:3:4;470:2:1;470:2:3;470:3:5;470:4:25;470:5:35;"
                + "470:15:1;470:16:21;470:20:17;470:20:18;470:21:1;470:21:10;470:23:37;"
                + "480:1:5;480:3:8;480:3:22;480:7:1;480:10:32;480:10:33;480:11:1;480:11:11;"
                + "480:11:15;480:11:27;480:15:41;490:2:22;490:2:25;490:2:38;490:2:41;490:2:43;"
                + "490:2:45;490:4:9;490:5:17;490:6:17;490:9:31;490:9:51;490:9:53;490:10:30;"
                + "490:13:4;490:13:22;490:13:33;490:13:34;490:17:11;490:18:31;490:19:11;"
                + "490:19:28;490:21:20;490:21:24;490:23:7;490:23:28;490:24:13;490:24:18;"
                + "490:24:33;490:24:47;490:24:52;500:1:19;500:2:13;500:2:23;500:4:20;"
                + "500:4:21;500:4:45;500:5:1;500:5:2;500:7:25;500:10:22;500:11:18;"
                + "500:11:55;500:12:12;510:1:4;510:1:8;510:1:12;510:1:19;510:2:5;"
                + "510:2:14;510:4:5;510:4:16;510:5:16;510:5:28;510:6:7;"
                + "510:8:1;510:8:14;510:8:25;510:8:26;510:8:27;510:9:2;"
                + "510:9:13;510:9:21;510:9:26;510:9:28;510:10:39;510:11:2;"
                + "510:11:22;510:11:27;510:12:25;510:13:13;510:13:27;510:13:31;"
                + "510:15:2;510:15:4;510:16:4;510:19:21;510:20:16;510:20:22;"
                + "510:21:4;510:21:11;510:21:12;510:21:13;510:21:15;510:21:17;"
                + "510:21:31;510:22:5;510:22:17;510:22:18;510:23:11;510:24:11;"
                + "510:25:1;510:25:3;510:25:7;510:25:9;510:25:15;510:25:20;"
                + "510:25:24;510:26:4;510:26:10;510:26:20;510:28:17;520:15:19;"
                + "520:15:25;520:15:26;520:15:31;530:16:3;550:1:17;550:1:18;"
                + "550:2:1;550:4:25;550:4:26;650:12:22;730:3:12;730:21:2;"
                + "730:21:10"),
        new Place(AppText.get(R.string.ui_nazareth_d9f1c75), AppText.get(R.string.ui_ville_de_galilee_10e69ea),
            32.706745, 35.301528, false, "nazareth|nazaret",
            "470:2:23;470:4:13;470:21:11;470:26:71;480:1:9;480:1:24;480:10:47;480:16:6;490:1:26;"
                + "490:2:4;490:2:39;490:2:51;490:4:16;490:4:34;490:18:37;490:24:19;500:1:45;"
                + "500:1:46;500:18:5;500:18:7;500:19:19;510:2:22;510:3:6;510:4:10;510:6:14;"
                + "510:10:38;510:22:8;510:26:9"),
        new Place(AppText.get(R.string.ui_cana_0b88e4a),
            AppText.get(R.string.ui_identification_proposee_en_galilee_bbcf193),
            32.747015, 35.338772, false, "cana|kana",
            "500:2:1;500:2:11;500:4:46;500:21:2"),
        new Place(AppText.get(R.string.ui_capharnaum_c38a1d7), AppText.get(R.string.ui_rive_du_lac_de_galilee_d2b662a),
            32.880594, 35.575158, false, "capharnaum|capernaum|kapernaum",
            "470:4:13;470:8:5;470:11:23;470:17:24;480:1:21;480:2:1;480:9:33;490:4:23;490:4:31;"
                + "490:7:1;490:10:15;500:2:12;500:4:46;500:6:17;500:6:24;500:6:59"),
        new Place(AppText.get(R.string.ui_bethleem_8633e1d), AppText.get(R.string.ui_bethleem_de_judee_54f7ada),
            31.705361, 35.210266, false, "bethleem|bethlehem|bethlehem ephrata",
            "10:35:19;10:48:7;70:12:8;70:12:10;70:17:7;70:17:8;70:17:9;70:19:1;70:19:2;"
                + "70:19:18;80:1:1;80:1:2;80:1:19;80:1:22;80:2:4;80:4:11;90:16:4;"
                + "90:17:12;90:17:15;90:20:6;90:20:28;100:2:32;100:23:14;100:23:15;"
                + "100:23:16;100:23:24;130:11:16;130:11:17;130:11:18;130:11:26;"
                + "140:11:6;150:2:21;160:7:26;300:41:17;470:2:1;470:2:5;470:2:6;470:2:8;"
                + "470:2:16;490:2:4;490:2:15"),
        new Place(AppText.get(R.string.ui_jericho_aecb129), AppText.get(R.string.ui_vallee_du_jourdain_72f715b),
            31.870601, 35.443864, false, "jericho",
            "40:22:1;40:26:3;40:26:63;40:31:12;40:33:48;40:33:50;40:34:15;40:35:1;40:36:13;"
                + "50:32:49;50:34:1;60:2:1;60:2:2;60:2:3;60:3:16;60:4:13;60:4:19;60:5:10;"
                + "60:5:13;60:6:1;60:6:2;60:6:25;60:6:26;60:7:2;60:8:2;60:9:3;"
                + "60:10:1;60:10:28;60:10:30;60:12:9;60:13:32;60:16:1;60:16:7;"
                + "60:18:12;60:18:21;60:20:8;60:24:11;100:10:5;110:16:34;120:2:4;"
                + "120:2:5;120:2:15;120:2:18;120:25:5;130:6:78;130:19:5;140:28:15;"
                + "150:2:34;160:3:2;160:7:36;300:39:5;300:52:8;470:20:29;"
                + "480:10:46;490:10:30;490:18:35;490:19:1;650:11:30"),
        new Place(AppText.get(R.string.ui_bethanie_832268e),
            AppText.get(R.string.ui_bethanie_pres_de_jerusalem_d0c33c7), 31.771666, 35.262122, false,
            "bethanie|bethany|bethanien",
            "470:21:17;470:26:6;480:11:1;480:11:11;480:11:12;480:14:3;490:19:29;490:24:50;"
                + "500:11:1;500:11:18;500:12:1"),
        new Place(AppText.get(R.string.ui_sichem_900238c), AppText.get(R.string.ui_ancienne_ville_de_samarie_5011156),
            32.213691, 35.281799, false, "sichem|shechem",
            "10:12:6;10:33:18;10:35:4;10:37:12;10:37:13;10:37:14;60:17:7;60:20:7;60:21:21;60:24:1;"
                + "60:24:25;60:24:32;70:8:31;70:9:1;70:9:2;70:9:3;70:9:6;70:9:7;70:9:18;70:9:20;"
                + "70:9:23;70:9:24;70:9:25;70:9:26;70:9:28;70:9:31;70:9:34;70:9:39;70:9:41;"
                + "70:9:57;70:21:19;110:12:1;110:12:25;130:6:67;130:7:28;140:10:1;"
                + "230:60:6;230:108:7;300:41:5;350:6:9;510:7:16"),
        new Place(AppText.get(R.string.ui_samarie_1516943), AppText.get(R.string.ui_ville_antique_region_environnante_6bfbcbc),
            32.280231, 35.197929, true, "samarie|samaria|samarien",
            "110:13:32;110:16:24;110:16:28;110:16:29;110:16:32;110:18:2;110:20:1;110:20:10;"
                + "110:20:17;110:20:34;110:20:43;110:21:1;110:21:18;110:22:10;110:22:37;"
                + "110:22:38;110:22:51;120:1:2;120:1:3;120:2:25;120:3:1;120:3:6;"
                + "120:5:3;120:6:19;120:6:20;120:6:24;120:6:25;120:7:1;"
                + "120:7:18;120:10:1;120:10:12;120:10:17;120:10:35;120:10:36;"
                + "120:13:1;120:13:6;120:13:9;120:13:10;120:13:13;120:14:14;"
                + "120:14:16;120:14:23;120:15:8;120:15:13;120:15:14;120:15:17;"
                + "120:15:23;120:15:25;120:15:27;120:17:1;120:17:5;120:17:6;"
                + "120:17:24;120:17:26;120:17:28;120:18:9;120:18:10;120:18:34;"
                + "120:21:13;120:23:18;120:23:19;140:18:2;140:18:9;140:22:9;"
                + "140:25:13;140:25:24;140:28:8;140:28:9;140:28:15;150:4:10;"
                + "150:4:17;160:4:2;290:7:9;290:8:4;290:9:9;290:10:9;"
                + "290:10:10;290:10:11;290:36:19;300:23:13;300:31:5;300:41:5;"
                + "330:16:46;330:16:51;330:16:53;330:16:55;330:23:4;330:23:33;"
                + "350:7:1;350:8:5;350:8:6;350:10:5;350:13:16;370:3:9;"
                + "370:3:12;370:4:1;370:6:1;380:1:19;400:1:1;400:1:5;"
                + "400:1:6;490:17:11;500:4:4;500:4:5;500:4:7;500:4:9;"
                + "510:1:8;510:8:1;510:8:5;510:8:9;510:8:14;510:9:31;510:15:3"),
        new Place(AppText.get(R.string.ui_galilee_d6a2b49), AppText.get(R.string.ui_repere_regional_sans_frontiere_restituee_c8991a6),
            32.706745, 35.301528, true, "galilee|galila|galilaa",
            "60:12:23;60:20:7;60:21:32;110:9:11;120:15:29;130:6:76;290:9:1;470:2:22;"
                + "470:3:13;470:4:12;470:4:15;470:4:23;470:4:25;470:17:22;470:19:1;"
                + "470:21:11;470:26:32;470:27:55;470:28:7;470:28:10;470:28:16;"
                + "480:1:9;480:1:14;480:1:28;480:1:39;480:3:7;480:6:21;480:9:30;"
                + "480:14:28;480:15:41;480:16:7;490:1:26;490:2:4;490:2:39;490:3:1;"
                + "490:4:14;490:4:31;490:5:17;490:8:26;490:17:11;490:23:5;490:23:49;"
                + "490:23:55;490:24:6;500:1:43;500:2:1;500:2:11;500:4:3;500:4:43;"
                + "500:4:45;500:4:46;500:4:47;500:4:54;500:7:1;500:7:9;500:7:41;"
                + "500:7:52;500:12:21;500:21:2;510:1:11;510:9:31;510:10:37;510:13:31"),
        new Place(AppText.get(R.string.ui_judee_c40decc), AppText.get(R.string.ui_repere_regional_sans_frontiere_restituee_c8991a6),
            31.777444, 35.234935, true, "judee|judea|judaa",
            "150:9:9;470:2:1;470:2:5;470:2:22;470:3:1;470:3:5;470:4:25;470:19:1;"
                + "470:24:16;480:1:5;480:3:7;480:10:1;480:13:14;490:1:5;490:1:65;"
                + "490:2:4;490:3:1;490:4:44;490:5:17;490:6:17;490:7:17;490:21:21;"
                + "490:23:5;500:4:3;500:4:47;500:4:54;500:7:1;500:7:3;500:11:7;"
                + "510:1:8;510:2:9;510:2:14;510:8:1;510:9:31;510:10:37;"
                + "510:11:1;510:11:29;510:12:19;510:15:1;510:21:10;510:26:20;"
                + "510:28:21;520:15:31;540:1:16;550:1:22;590:2:14"),
        new Place(AppText.get(R.string.ui_bethel_2c483bd), AppText.get(R.string.ui_ville_des_hautes_terres_88e9fdd),
            31.930539, 35.221033, false, "bethel",
            "10:12:8;10:13:3;10:28:19;10:31:13;10:35:1;10:35:3;10:35:6;10:35:8;"
                + "10:35:15;10:35:16;60:7:2;60:8:9;60:8:12;60:8:17;60:12:9;60:16:1;"
                + "60:16:2;60:18:13;60:18:22;70:1:22;70:1:23;70:4:5;70:20:18;"
                + "70:20:26;70:20:31;70:21:2;70:21:19;90:7:16;90:10:3;90:13:2;"
                + "110:12:29;110:12:32;110:12:33;110:13:1;110:13:4;110:13:10;"
                + "110:13:11;110:13:32;110:16:34;120:2:2;120:2:3;120:2:23;"
                + "120:10:29;120:17:28;120:23:4;120:23:15;120:23:17;120:23:19;"
                + "130:7:28;140:13:19;150:2:28;160:7:32;160:11:31;300:48:13;"
                + "350:10:15;350:12:4;370:3:14;370:4:4;370:5:5;370:5:6;"
                + "370:7:10;370:7:13;450:7:2"),
        new Place(AppText.get(R.string.ui_hebron_db59ebe), AppText.get(R.string.ui_ville_des_hautes_terres_de_judee_9048bbb),
            31.535774, 35.094100, false, "hebron",
            "10:13:18;10:23:2;10:23:19;10:35:27;40:13:22;60:10:3;60:10:5;60:10:23;60:10:36;"
                + "60:10:39;60:11:21;60:12:10;60:14:13;60:14:14;60:14:15;60:15:13;"
                + "60:15:54;60:20:7;60:21:11;60:21:13;70:1:10;70:1:20;70:16:3;"
                + "90:30:31;100:2:1;100:2:3;100:2:11;100:2:32;100:3:2;100:3:5;"
                + "100:3:19;100:3:20;100:3:22;100:3:27;100:3:32;100:4:1;100:4:8;"
                + "100:4:12;100:5:1;100:5:3;100:5:5;100:5:13;100:15:7;100:15:9;"
                + "100:15:10;110:2:11;130:3:1;130:3:4;130:6:55;130:6:57;130:11:1;"
                + "130:11:3;130:12:23;130:12:38;130:29:27;140:11:10")
        ,
        new Place(AppText.get(R.string.ui_beer_scheba_bee9d49), AppText.get(R.string.ui_au_sud_des_hautes_terres_f8aa088),
            31.244952, 34.840889, false, "beer scheba|beer sheba|beersheba|beerseba|bersabee",
            "10:21:14;10:21:31;10:21:32;10:21:33;10:22:19;10:26:23;10:26:33;10:28:10;"
                + "10:46:1;10:46:5;60:15:28;60:19:2;70:20:1;90:3:20;90:8:2;100:3:10;"
                + "100:17:11;100:24:2;100:24:7;100:24:15;110:4:25;110:19:3;"
                + "120:12:1;120:23:8;130:4:28;130:21:2;140:19:4;140:24:1;"
                + "140:30:5;160:11:27;160:11:30;370:5:5"),
        new Place(AppText.get(R.string.ui_cesaree_7471a5a), AppText.get(R.string.ui_cesaree_maritime_95f4d87),
            32.499545, 34.892185, false, "cesaree|caesarea|casarea",
            "510:8:40;510:9:30;510:10:1;510:10:24;510:11:11;510:12:19;510:18:22;510:21:8;"
                + "510:21:16;510:23:23;510:23:33;510:25:1;510:25:4;510:25:6;510:25:13"),
        new Place(AppText.get(R.string.ui_joppe_3e1c6d9), AppText.get(R.string.ui_port_de_la_mediterranee_494dce8),
            32.053520, 34.750426, false, "joppe|joppa|jaffa",
            "60:19:46;140:2:16;150:3:7;390:1:3;510:9:36;510:9:38;510:9:42;510:9:43;"
                + "510:10:5;510:10:8;510:10:23;510:10:32;510:11:5;510:11:13"),
        new Place(AppText.get(R.string.ui_tyr_b116e51), AppText.get(R.string.ui_port_de_la_cote_phenicienne_f4c1af8),
            33.275828, 35.192575, false, "tyr|tyre|tyrus",
            "60:19:29;100:5:11;100:24:7;110:5:1;110:7:13;110:7:14;110:9:11;110:9:12;130:14:1;"
                + "140:2:3;140:2:11;140:2:14;230:45:12;230:83:7;230:87:4;290:23:1;"
                + "290:23:5;290:23:8;290:23:15;290:23:17;300:25:22;300:27:3;300:47:4;"
                + "330:26:2;330:26:3;330:26:4;330:26:7;330:26:15;330:27:2;330:27:3;"
                + "330:27:8;330:27:32;330:28:2;330:28:12;330:29:18;360:3:4;370:1:9;"
                + "370:1:10;450:9:2;450:9:3;470:11:21;470:11:22;470:15:21;480:3:8;"
                + "480:7:24;480:7:31;490:6:17;490:10:13;490:10:14;510:12:20;"
                + "510:21:3;510:21:7"),
        new Place(AppText.get(R.string.ui_sidon_8fd7a60), AppText.get(R.string.ui_port_de_la_cote_phenicienne_f4c1af8),
            33.563167, 35.366346, false, "sidon",
            "10:10:19;10:49:13;70:1:31;70:10:6;70:18:28;100:24:6;110:17:9;290:23:2;"
                + "290:23:4;290:23:12;300:25:22;300:27:3;300:47:4;330:27:8;"
                + "330:28:21;330:28:22;360:3:4;450:9:2;470:11:21;470:11:22;"
                + "470:15:21;480:3:8;480:7:24;480:7:31;490:4:26;490:6:17;"
                + "490:10:13;490:10:14;510:12:20;510:27:3"),
        new Place(AppText.get(R.string.ui_damas_2d716cd), AppText.get(R.string.ui_ville_de_syrie_8dbe7da),
            33.519299, 36.313450, false, "damas|damascus|damaskus",
            "10:14:15;10:15:2;100:8:5;100:8:6;110:11:24;110:15:18;110:19:15;110:20:34;120:5:12;"
                + "120:8:7;120:8:9;120:14:28;120:16:9;120:16:10;120:16:11;120:16:12;"
                + "130:18:5;130:18:6;140:16:2;140:24:23;140:28:5;140:28:23;260:7:4;"
                + "290:7:8;290:8:4;290:10:9;290:17:1;290:17:3;300:49:23;300:49:24;"
                + "300:49:27;330:27:18;330:47:16;330:47:17;330:47:18;330:48:1;"
                + "370:1:3;370:1:5;370:5:27;450:9:1;510:9:2;510:9:3;510:9:8;"
                + "510:9:10;510:9:19;510:9:22;510:9:27;510:22:5;510:22:6;510:22:10;"
                + "510:22:11;510:26:12;510:26:20;540:11:32;550:1:17"),
        new Place(AppText.get(R.string.ui_emmaus_4942b15), AppText.get(R.string.ui_identification_proposee_plusieurs_sites_possibles_7a09367),
            31.839450, 34.989529, false, "emmaus",
            "490:24:13"),
        new Place(AppText.get(R.string.ui_nain_4860b75), AppText.get(R.string.ui_ville_de_galilee_10e69ea),
            32.630833, 35.347827, false, "nain",
            "490:7:11"),
        new Place(AppText.get(R.string.ui_bethsaida_0f05ba4), AppText.get(R.string.ui_identification_proposee_au_nord_du_lac_e4ba476),
            32.907848, 35.626973, false, "bethsaida",
            "470:11:21;480:6:45;480:8:22;490:9:10;490:10:13;500:1:44;500:12:21"),
        new Place(AppText.get(R.string.ui_tiberiade_9288408), AppText.get(R.string.ui_rive_du_lac_de_galilee_d2b662a),
            32.795538, 35.529220, false, "tiberiade|tiberias",
            "500:6:23")
    ));
    // Recorded after the list is assigned, so the next call with the same language returns it as
    // is.
    baseLanguage = language;
    // An extended list loaded for this language already holds base entries at its front; reuse
    // those instances so find can still recognize them by identity.
    PlaceSet loaded = extendedPlaces;
    if (loaded != null && loaded.language.equals(language))
      basePlaces = loaded.places.subList(0, basePlaces.size());
    return basePlaces;
  }

  /**
   * Private constructor: the class is used only through its static members.
   */
  private StudyPlaceCatalog() {}

  /** Étend le repère de base avec une vue locale de l'index OpenBible.info. */
  public static synchronized void loadOpenBible(Context context) throws IOException {
    // The basemap load runs on every call, before the cache check below.
    StudyGeographyBasemap.load(context);
    // This language is used for the cache check and is compared again after parsing, before
    // anything is published.
    String language = AppLanguage.displayLocale(context).getLanguage();
    // Returns early when an extended list already exists for this language, so calls after the
    // first load skip reading the assets.
    if (extendedPlaces != null && extendedPlaces.language.equals(language)) return;
    try (InputStream input =
        context.getAssets().open("geography/openbible-places.json")) {
      // Reads the whole places asset into memory in 8 KB chunks, then decodes it as UTF-8, since
      // JSONObject needs the complete text.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int read;
      while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
      JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      // Copies the "books" object into a map keyed by the JSON key strings. The map is published
      // only at the end, together with the places, so a failed parse never leaves openBibleUrl
      // with a partial map.
      Map<String, String> sourceBooks = new LinkedHashMap<>();
      JSONObject bookNames = json.getJSONObject("books");
      Iterator<String> bookNumbers = bookNames.keys();
      while (bookNumbers.hasNext()) {
        String number = bookNumbers.next();
        sourceBooks.put(number, bookNames.getString(number));
      }
      // A JSON name not found in this set is imported, even if it names the same site as a base
      // place under another spelling.
      Set<String> baseNames =
          new HashSet<>(Arrays.asList(SOURCE_NAMES.split(", ")));
      // Alias lists are keyed by a place name without its numeric suffix, or by a root name. Keys
      // missing from this asset simply add no extra aliases.
      JSONObject localizedAliases;
      try (InputStream aliasInput =
          context.getAssets().open("geography/place-aliases.json")) {
        localizedAliases = new JSONObject(new String(readBytes(aliasInput), StandardCharsets.UTF_8));
      }
      // Starts from the base places, so the extended list holds the base entries first and the
      // imported ones after them. They are the same Place instances, which lets find recognize
      // base entries by identity.
      List<Place> additions = new ArrayList<>(places());
      JSONArray source = json.getJSONArray("places");
      // The three subtitle texts are fetched once, before the loop, instead of for each item.
      String regionSubtitle =
          AppText.get(R.string.ui_repere_regional_identification_indicative_6c3715c);
      String approximate =
          AppText.get(R.string.approximate_openbible_location);
      String proposed =
          AppText.get(R.string.ui_identification_proposee_openbible_info_fcc7be2);
      // For each imported entry: skip base duplicates, choose a subtitle, localize the name,
      // gather aliases, then append a Place with the entry's coordinates and reference string.
      // getString and getDouble throw JSONException when a key is missing, which ends the whole
      // load.
      for (int index = 0; index < source.length(); index++) {
        JSONObject item = source.getJSONObject(index);
        String name = item.getString("name");
        if (baseNames.contains(name)) continue;
        // root defaults to an empty string when absent, and optBoolean makes region and
        // approximate default to false.
        String root = item.optString("root", "");
        boolean region = item.optBoolean("region");
        String subtitle;
        // Subtitle priority: region first, then approximate, otherwise the proposed-identification
        // text. An entry flagged as both region and approximate gets the region text.
        if (region) subtitle = regionSubtitle;
        else if (item.optBoolean("approximate")) subtitle = approximate;
        else subtitle = proposed;
        // A non-empty root is appended after a middle dot, itself passed through localizedName.
        // For example, root "Egypt" gives the chosen subtitle followed by " · " and the translated
        // Egypt name.
        if (!root.isEmpty()) subtitle += " · " + localizedName(root);
        String localizedName = localizedName(name);
        // Aliases always start with the raw source name and the root, so the untranslated
        // spellings stay searchable even when the displayed name is localized.
        StringBuilder aliases = new StringBuilder(name).append('|').append(root);
        // Strips a trailing space-and-number suffix, so "Antioch 2" looks up aliases under
        // "Antioch". A name without a suffix is unchanged.
        String rootBase = name.replaceFirst(" [0-9]+$", "");
        JSONArray forName = localizedAliases.optJSONArray(rootBase);
        if (forName != null) {
          for (int alias = 0; alias < forName.length(); alias++) {
            aliases.append('|').append(forName.getString(alias));
          }
        }
        // Aliases listed for the root are appended too, so a place inherits the alternate
        // spellings of its root.
        JSONArray forRoot = localizedAliases.optJSONArray(root);
        if (forRoot != null) {
          for (int alias = 0; alias < forRoot.length(); alias++) {
            aliases.append('|').append(forRoot.getString(alias));
          }
        }
        // references keeps the source string unchanged. It is parsed only later, in
        // mentionedInRange, and must use the book:chapter:verse;… form.
        additions.add(
            new Place(
                localizedName,
                subtitle,
                item.getDouble("lat"),
                item.getDouble("lon"),
                region,
                aliases.toString(),
                item.getString("references")));
      }
      // Publishes only if the display language is still the one this load started with. If it
      // changed meanwhile, the parsed result is dropped and the next call loads again. The books
      // map and the place set are assigned together under the class lock.
      if (language.equals(AppLanguage.displayLocale(context).getLanguage())) {
        openBibleBooks = Collections.unmodifiableMap(sourceBooks);
        extendedPlaces =
            new PlaceSet(language, Collections.unmodifiableList(additions));
      }
    } catch (JSONException error) {
      // JSON errors are rethrown as IOException with a localized message, so callers handle a
      // single checked exception type. The JSON error stays attached as the cause.
      throw new IOException(
          AppText.get(R.string.ui_les_lieux_openbible_nont_pas_pu_etre_lus_b788241), error);
    }
  }

  /**
   * Reads a stream fully into a byte array in 4 KB chunks. It does not close the stream; the
   * caller's try-with-resources does.
   */
  private static byte[] readBytes(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    return output.toByteArray();
  }

  /**
   * Translates a known place name through string resources and keeps any numeric suffix, so "Rome
   * 2" becomes the localized Rome name plus " 2". A name not listed in the switch comes back
   * exactly as given, suffix included.
   */
  private static String localizedName(String name) {
    String base = name.replaceFirst(" [0-9]+$", "");
    // suffix is everything the regex removed, including its leading space, or an empty string when
    // there was no suffix.
    String suffix = name.substring(base.length());
    int resource;
    switch (base) {
      case "Jordan": resource = R.string.geography_place_jordan; break;
      case "Red Sea": resource = R.string.geography_place_red_sea; break;
      case "Sinai": resource = R.string.geography_place_sinai; break;
      case "Edom": resource = R.string.ui_edom_f90e228; break;
      case "Jordan Valley": resource = R.string.geography_place_jordan_valley; break;
      case "Babylonia": resource = R.string.geography_place_babylonia; break;
      case "Syria": resource = R.string.geography_place_syria; break;
      case "Cyprus": resource = R.string.geography_place_cyprus; break;
      case "Rome": resource = R.string.geography_place_rome; break;
      case "Macedonia": resource = R.string.geography_place_macedonia; break;
      case "Antioch": resource = R.string.geography_place_antioch; break;
      case "Philippi": resource = R.string.geography_place_philippi; break;
      case "Thessalonica": resource = R.string.geography_place_thessalonica; break;
      case "Athens": resource = R.string.geography_place_athens; break;
      case "Corinth": resource = R.string.geography_place_corinth; break;
      case "Achaia": resource = R.string.geography_place_achaia; break;
      case "Ephesus": resource = R.string.geography_place_ephesus; break;
      case "Crete": resource = R.string.geography_place_crete; break;
      case "Tarsus": resource = R.string.geography_place_tarsus; break;
      case "Patmos": resource = R.string.geography_place_patmos; break;
      case "Assyria": resource = R.string.geography_place_assyria; break;
      case "Babylon": resource = R.string.geography_place_babylon; break;
      case "Egypt": resource = R.string.ui_egypte_2604976; break;
      case "Arabia": resource = R.string.geography_place_arabia; break;
      case "Persia": resource = R.string.geography_place_persia; break;
      case "Mesopotamia": resource = R.string.geography_place_mesopotamia; break;
      case "Lebanon": resource = R.string.geography_place_lebanon; break;
      default: return name;
    }
    return AppText.get(resource) + suffix;
  }

  /**
   * Returns the extended list when it was loaded for the current display language, otherwise the
   * base list. The volatile field is read once into a local, so the check and the return use the
   * same PlaceSet.
   */
  public static List<Place> all() {
    String language = AppLanguage.displayLocale().getLanguage();
    PlaceSet loaded = extendedPlaces;
    if (loaded != null && loaded.language.equals(language)) return loaded.places;
    return places();
  }

  /**
   * Returns every place whose name or aliases contain the normalized query, best matches first, as
   * a new modifiable list.
   */
  public static List<Place> search(String query) {
    String normalized = normalize(query);
    List<Place> matches = new ArrayList<>();
    for (Place place : all()) {
      // The name and all aliases are joined with spaces and normalized together, so a query can
      // also match across the end of one alias and the start of the next.
      String searchable = place.name + " " + String.join(" ", place.aliases);
      // An empty normalized query adds every place. This includes a null query or one made only of
      // punctuation.
      if (normalized.isEmpty() || normalize(searchable).contains(normalized)) matches.add(place);
    }
    // Sorts by searchRank, then by normalized name. For example, with query "be", a place whose
    // name starts with "be" (rank 2) comes before one whose aliases only contain it somewhere
    // inside (rank 4).
    matches.sort(
        Comparator
            .<Place>comparingInt(place -> searchRank(place, normalized))
            .thenComparing(place -> normalize(place.name)));
    return matches;
  }

  /**
   * Ranks from 0 to 4: exact name, exact alias, name prefix, alias prefix, anything else. Names
   * and aliases are normalized again on every call, so each comparison during the sort repeats
   * that work.
   */
  private static int searchRank(Place place, String query) {
    if (normalize(place.name).equals(query)) return 0;
    for (String alias : place.aliases) if (normalize(alias).equals(query)) return 1;
    if (normalize(place.name).startsWith(query)) return 2;
    for (String alias : place.aliases) if (normalize(alias).startsWith(query)) return 3;
    return 4;
  }

  /**
   * Builds a preview link that ends with the book name mapped from the range's start book, a dot
   * and the start chapter, for example book name "X" and chapter 3 give "X.3". A null range, or a
   * book missing from the map (as before loadOpenBible has run), yields the general geography
   * page.
   */
  public static String openBibleUrl(VerseRange range) {
    if (range == null) return "https://www.openbible.info/geo/";
    // Keyed by the start book number as a decimal string, matching the JSON keys stored by
    // loadOpenBible.
    String book = openBibleBooks.get(Integer.toString(range.getStart().getBookNumber()));
    if (book == null) return "https://www.openbible.info/geo/";
    return
        "https://www.openbible.info/geo/preview/"
            + book
            + "."
            + range.getStart().getChapter();
  }

  /**
   * Returns the places relevant to a passage: base places whose alias appears as whole words in
   * the text, plus any place with a reference inside range. The result is unmodifiable and lists
   * non-region places before regions.
   */
  public static List<Place> find(String text, VerseRange range) {
    // Padding with spaces lets each alias be tested as whole words. For example, "Il vint à Cana."
    // normalizes to " il vint a cana ", which contains " cana ", while "canaan" would not match.
    String normalized = " " + normalize(text) + " ";
    // Fetched here because the homonym rules below compare against place.name, which holds the
    // translated text.
    String bethlehem = AppText.get(R.string.ui_bethleem_8633e1d);
    String bethany = AppText.get(R.string.ui_bethanie_832268e);
    String caesarea = AppText.get(R.string.ui_cesaree_7471a5a);
    List<Place> matches = new ArrayList<>();
    for (Place place : all()) {
      // contains compares Place instances by identity, so only base entries, which are shared with
      // the extended list, get text matching. Imported places get an empty alias list and can
      // match only through references.
      List<String> aliases =
          places().contains(place) ? place.aliases : Collections.emptyList();
      boolean match = false;
      for (String alias : aliases) {
        if (normalized.contains(" " + normalize(alias) + " ")) {
          match = true;
          break;
        }
      }
      // Écarte les homonymes des lieux de base.
      if (place.name.equals(bethlehem)
          && overlaps(range, 60, 19, 15, 15)) match = false;
      // Bethany is dropped for a range touching verse 28 of book 500 chapter 1, or for text naming
      // the place beyond the Jordan, in French or English.
      if (place.name.equals(bethany)
          && (overlaps(range, 500, 1, 28, 28) || normalized.contains(" au dela du jourdain ")
              || normalized.contains(" beyond the jordan "))) match = false;
      // Caesarea is dropped when the text names Caesarea Philippi in any of the three normalized
      // spellings.
      if (place.name.equals(caesarea)
          && (normalized.contains(" cesaree de philippe ")
              || normalized.contains(" caesarea philippi ")
              || normalized.contains(" casarea philippi "))) match = false;
      // The homonym rules only clear a text match. A reference inside range still adds the place,
      // even one excluded just above.
      if (match || mentionedInRange(place, range)) matches.add(place);
    }
    // Any range touching verses 5 to 42 of book 500 chapter 4 puts the first base place at the
    // front if nothing above selected it.
    if (overlaps(range, 500, 4, 5, 42)
        && !matches.contains(places().get(0))) matches.add(0, places().get(0));
    // Sorts on the region flag so non-region places come first, with each group keeping catalog
    // order. An entry inserted at index 0 above therefore stays first unless it is a region.
    matches.sort((left, right) -> Boolean.compare(left.region, right.region));
    return Collections.unmodifiableList(matches);
  }

  /**
   * True when the range covers both verse 3 and verse 4 of book 500 chapter 4. It is also true
   * when the range starts in that chapter and the text names Judea, Galilee and Samaria, each in
   * one of the listed normalized forms.
   */
  public static boolean describesJohnFourJourney(String text, VerseRange range) {
    // These are two separate overlap checks, so the range must include both 4:3 and 4:4. A range
    // holding only one of them falls through to the text test.
    if (overlaps(range, 500, 4, 3, 3) && overlaps(range, 500, 4, 4, 4)) return true;
    String normalized = " " + normalize(text) + " ";
    boolean judea = normalized.contains(" judee ") || normalized.contains(" judea ");
    boolean galilee = normalized.contains(" galilee ");
    boolean samaria = normalized.contains(" samarie ") || normalized.contains(" samaria ");
    // The null check comes first because the chapter test reads range. Text naming all three
    // regions is ignored outside that chapter.
    return range != null
        && range.getStart().getBookNumber() == 500
        && range.getStart().getChapter() == 4
        && judea && galilee && samaria;
  }

  /**
   * Parses the place's reference string on every call and returns true at the first entry whose
   * verse lies within range. Entries without exactly three colon-separated parts are skipped, and
   * a null range matches nothing.
   */
  private static boolean mentionedInRange(Place place, VerseRange range) {
    if (range == null) return false;
    String[] entries = place.references.split(";");
    for (String entry : entries) {
      String[] parts = entry.split(":");
      // Each reference is checked as a one-verse span, with the same verse passed as first and
      // last.
      if (parts.length == 3
          && overlaps(range,
              Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
              Integer.parseInt(parts[2]), Integer.parseInt(parts[2]))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Tells whether range shares at least one verse with firstVerse–lastVerse of the given chapter
   * in book. Only the start book is compared, so the range is taken to lie within one book.
   * Example: range 500:4:1–4:10 against (500, 4, 5, 42). The start 4:1 is not after 4:42 and the
   * end 4:10 is not before 4:5, so the result is true.
   */
  private static boolean overlaps(
      VerseRange range, int book, int chapter, int firstVerse, int lastVerse) {
    if (range == null || range.getStart().getBookNumber() != book) return false;
    VerseRef start = range.getStart();
    VerseRef end = range.getEnd();
    // The range must start no later than chapter:lastVerse and end no earlier than
    // chapter:firstVerse. When the range starts or ends in another chapter, only the chapter
    // numbers decide that side.
    return (start.getChapter() < chapter
            || (start.getChapter() == chapter && start.getVerse() <= lastVerse))
        && (end.getChapter() > chapter
            || (end.getChapter() == chapter && end.getVerse() >= firstVerse));
  }

  /**
   * Turns text into a comparison key. Null becomes an empty string, accents are removed by
   * decomposing and dropping combining marks, and case is lowered with the root locale. Every run
   * of characters other than letters and digits becomes one space before trimming. Example:
   * "Bethléem-Éphrata" becomes "bethleem ephrata".
   */
  private static String normalize(String value) {
    if (value == null) return "";
    return Normalizer.normalize(value, Normalizer.Form.NFD)
        .replaceAll("\\p{M}+", "")
        .toLowerCase(Locale.ROOT)
        .replaceAll("[^\\p{L}\\p{N}]+", " ")
        .trim();
  }

  /**
   * Immutable catalog entry. Its fields are public for display, while references stays private to
   * the range lookup.
   */
  public static final class Place {
    public final String name;
    public final String subtitle;
    public final double lat;
    public final double lon;
    public final boolean region;
    /**
     * Unmodifiable list of aliases with the display name added last, so the name itself always
     * counts as an alias.
     */
    public final List<String> aliases;
    private final String references;

    private Place(
        String name, String subtitle, double lat, double lon, boolean region,
        String aliasList, String references) {
      this.name = name;
      this.subtitle = subtitle;
      this.lat = lat;
      this.lon = lon;
      this.region = region;
      // Splits on an escaped pipe, since split takes a regex. For example, "cana|kana" with the
      // name "Cana" gives [cana, kana, Cana].
      this.aliases =
          Collections.unmodifiableList(Arrays.asList((aliasList + "|" + name).split("\\|")));
      this.references = references;
    }
  }

  /**
   * Pairs an extended list with the language it was built for, so one volatile read yields both.
   */
  private static final class PlaceSet {
    final String language;
    final List<Place> places;

    PlaceSet(String language, List<Place> places) {
      this.language = language;
      this.places = places;
    }
  }
}
